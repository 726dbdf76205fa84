package expo.modules.imagecachetuning;

public final class R {
  private R() {}
}
