package expo.modules.zettlabalipay;

public final class R {
  private R() {}
}
