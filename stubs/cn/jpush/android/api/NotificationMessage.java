// Stand-in for the JPush SDK (not served here): only the members our receiver and privacy helper call.
package cn.jpush.android.api;

public class NotificationMessage {
  /** The notification's extras as a JSON object's text. */
  public String notificationExtras;
}
