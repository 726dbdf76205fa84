package expo.modules.clientperformance;

public final class R {
  private R() {}
}
