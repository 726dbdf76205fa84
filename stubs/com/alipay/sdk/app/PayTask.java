// Stand-in for the Alipay SDK (not served here): a billing service, so it never takes money. Every
// payment ends unpaid, as when the user leaves Alipay without paying.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class PayTask {
  /** Null here; only a test sets it, to answer a payment in its own way. */
  public static Function<String, Map<String, String>> answer;

  public PayTask(Activity activity) {}

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    if (answer != null) return answer.apply(orderInfo);
    final Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("result", "");
    result.put("memo", "");
    return result;
  }
}
