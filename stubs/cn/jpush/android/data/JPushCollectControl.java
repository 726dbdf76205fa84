// Stand-in for the JPush SDK (not served here): only the members our receiver and privacy helper call.
package cn.jpush.android.data;

/** Which identifiers the SDK may collect; each is allowed until the builder says otherwise. */
public class JPushCollectControl {
  public boolean imei = true;
  public boolean imsi = true;
  public boolean mac = true;
  public boolean ssid = true;
  public boolean bssid = true;
  public boolean cell = true;
  public boolean wifi = true;

  public static class Builder {
    private final JPushCollectControl control = new JPushCollectControl();

    public Builder imei(boolean allowed) {
      control.imei = allowed;
      return this;
    }

    public Builder imsi(boolean allowed) {
      control.imsi = allowed;
      return this;
    }

    public Builder mac(boolean allowed) {
      control.mac = allowed;
      return this;
    }

    public Builder ssid(boolean allowed) {
      control.ssid = allowed;
      return this;
    }

    public Builder bssid(boolean allowed) {
      control.bssid = allowed;
      return this;
    }

    public Builder cell(boolean allowed) {
      control.cell = allowed;
      return this;
    }

    public Builder wifi(boolean allowed) {
      control.wifi = allowed;
      return this;
    }

    public JPushCollectControl build() {
      return control;
    }
  }
}
