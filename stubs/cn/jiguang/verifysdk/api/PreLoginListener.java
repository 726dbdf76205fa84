// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface PreLoginListener {
  void onResult(int code, String content, JSONObject operatorReturn);
}
