/*
 * Small lookups the service needs from the system: whether Usage Access and the overlay
 * permission are granted, an app's display name, and the packages that are never blocked.
 */
package expo.modules.appblocker

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * Engel hizmetinin izin, uygulama adı ve istisna sorguları.
 */
object AppBlockerUtils {
    private const val SYSTEM_UI = "com.android.systemui"

    /** True when this app's own Usage Access (OPSTR_GET_USAGE_STATS) is allowed. */
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** The application label, or the package name itself when that package is not installed. */
    fun appLabel(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            @Suppress("DEPRECATION")
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    /** Asla engellenmeyenler: ana ekran uygulama(lar)ı ve sistem arayüzü. */
    fun exemptPackages(context: Context): Set<String> {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        val launchers = context.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.packageName }
        return launchers.toSet() + SYSTEM_UI
    }
}
