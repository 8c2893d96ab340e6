package expo.modules.appblocker;

public final class R {
  private R() {}
}
