// Stand-in for the JVerification one-tap login SDK (not served here): a sign-in service, so it never signs anyone in.
// It answers init and preLogin as the SDK does, later on the main looper; a login page is only
// kept, never shown, and never answers on its own. A test plays the page, the user and the carrier
// through the callbacks kept here.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class JVerificationInterface {
  public static boolean debugMode;
  public static boolean initSuccess;
  public static RequestCallback<String> initCallback;
  public static PreLoginListener preLoginListener;
  public static JVerifyUIConfig customUIConfig;
  /** The open login page's activity, until it is dismissed. */
  public static Context loginPage;
  public static LoginSettings loginSettings;
  public static VerifyListener verifyListener;

  private JVerificationInterface() {}

  public static void setDebugMode(boolean enable) {
    debugMode = enable;
  }

  public static boolean isInitSuccess() {
    return initSuccess;
  }

  public static void init(Context context, int timeout, RequestCallback<String> callback) {
    initCallback = callback;
    post(
        () -> {
          initSuccess = true;
          callback.onResult(8000, "init success");
        });
  }

  /** One-tap login needs the carrier's mobile data network. */
  public static boolean checkVerifyEnable(Context context) {
    final ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = manager.getActiveNetworkInfo();
    return network != null
        && network.isConnected()
        && network.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  public static void preLogin(Context context, int timeout, PreLoginListener listener) {
    preLoginListener = listener;
    final int code = checkVerifyEnable(context) ? 7000 : 7001;
    post(() -> listener.onResult(code, "", null));
  }

  public static void setCustomUIWithConfig(JVerifyUIConfig config) {
    customUIConfig = config;
  }

  public static void loginAuth(Context activity, LoginSettings settings, VerifyListener listener) {
    loginPage = activity;
    loginSettings = settings;
    verifyListener = listener;
  }

  public static void dismissLoginAuthActivity() {
    loginPage = null;
  }

  private static void post(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }
}
