package expo.modules.audiokeepalive;

public final class R {
  private R() {}
}
