// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface VerifyListener {
  void onResult(int code, String content, String operator, JSONObject operatorReturn);
}
