// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
  void onEvent(int cmd, String msg);
}
