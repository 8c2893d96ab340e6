package com.torrivan.derstakip;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int __node_modules_exporouter_assets_arrow_down = 2131230760;
    public static int __node_modules_exporouter_assets_arrow_right = 2131230761;
    public static int __node_modules_exporouter_assets_checkmark = 2131230762;
    public static int __node_modules_exporouter_assets_error = 2131230763;
    public static int __node_modules_exporouter_assets_file = 2131230764;
    public static int __node_modules_exporouter_assets_forward = 2131230765;
    public static int __node_modules_exporouter_assets_pkg = 2131230766;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230767;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230768;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230769;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230770;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230771;
    public static int __node_modules_exporouter_assets_sitemap = 2131230772;
    public static int __node_modules_exporouter_assets_unmatched = 2131230773;
    public static int assets_icon = 2131230856;
    public static int ic_launcher_background = 2131230910;
    public static int rn_edit_text_material = 2131231004;
    public static int splashscreen = 2131231006;
    public static int splashscreen_icon = 2131231007;
    public static int splashscreen_logo = 2131231008;
  }

  public static final class color {
    private color() {}
    public static int colorPrimary = 2131099704;
    public static int iconBackground = 2131099771;
    public static int notification_icon_color = 2131100599;
    public static int splashscreen_background = 2131100614;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131886110;
    public static int gcm_defaultSenderId = 2131886211;
    public static int google_app_id = 2131886216;
    public static int google_api_key = 2131886215;
    public static int google_crash_reporting_api_key = 2131886217;
    public static int google_storage_bucket = 2131886218;
    public static int project_id = 2131886371;
    public static int react_native_dev_server_ip = 2131886375;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952220;
  }

  public static final class raw {
    private raw() {}
    public static int keep = 2131820547;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_monochrome = 2131689475;
    public static int ic_launcher_round = 2131689476;
  }
}
