// Stand-in for the JCore SDK (not served here): keeps what it was told, where a test can read it.
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
  public static Boolean auth;
  public static Boolean autoWakeup;

  private JCollectionAuth() {}

  public static void setAuth(Context context, boolean enable) {
    auth = enable;
  }

  public static void enableAutoWakeup(Context context, boolean enable) {
    autoWakeup = enable;
  }
}
