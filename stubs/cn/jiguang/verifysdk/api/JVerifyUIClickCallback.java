// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
  void onClicked(Context context, View view);
}
