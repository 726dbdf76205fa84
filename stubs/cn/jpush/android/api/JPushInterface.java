// Stand-in for the JPush SDK (not served here): only the members our receiver and privacy helper call.
package cn.jpush.android.api;

import android.content.Context;
import cn.jpush.android.data.JPushCollectControl;

public final class JPushInterface {
  /** The last collection control given, where a test can read it. */
  public static JPushCollectControl collectControl;

  private JPushInterface() {}

  public static void setCollectControl(Context context, JPushCollectControl control) {
    collectControl = control;
  }
}
