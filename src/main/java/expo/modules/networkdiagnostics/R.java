package expo.modules.networkdiagnostics;

public final class R {
  private R() {}
}
