package expo.modules.zettlabjpush;

public final class R {
  private R() {}
}
