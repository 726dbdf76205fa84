package expo.modules.backupnotification;

public final class R {
  private R() {}
}
