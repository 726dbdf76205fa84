/*
 * Exposes an Expo module that checks whether the Alipay app is installed and runs at most one
 * Alipay payment at a time. The pay function claims a shared AtomicBoolean, checks the current
 * activity, the order string and the installed app, then runs PayTask.payV2 on a new thread. The
 * raw result map is reduced to a few format-checked codes and a memo category before the promise
 * resolves. Every path that claims the flag also clears it.
 */
package expo.modules.zettlabalipay

import android.content.pm.PackageManager
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ZettlabAlipayModule : Module() {
  /**
   * Set while a payment runs, so a concurrent second call is rejected with "busy" instead of
   * starting another PayTask.
   */
  private val paying = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("ZettlabAlipay")

    AsyncFunction("isInstalled") { installed() }

    AsyncFunction("pay") { order: String, promise: Promise ->
      if (!paying.compareAndSet(false, true)) {
        promise.reject("busy", "Payment already active", null)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      // Each early rejection resets the flag itself, because no worker thread will start to clear
      // it.
      if (activity == null || activity.isFinishing || activity.isDestroyed || order.isBlank()) {
        paying.set(false)
        promise.reject("unavailable", "Payment activity unavailable", null)
        return@AsyncFunction
      }
      if (!installed()) {
        paying.set(false)
        promise.reject("notInstalled", "Alipay is not installed", null)
        return@AsyncFunction
      }

      // payV2 blocks until the payment flow returns, so it runs on its own thread instead of the
      // calling one.
      Thread {
        try {
          val result = PayTask(activity).payV2(order, true)
          val rawResult = result["result"].orEmpty()
          val response = runCatching { JSONObject(rawResult) }.getOrNull()
          // The success response object is preferred and the error response is the fallback; an
          // empty or non-JSON result leaves both null.
          val appPayResponse = response?.optJSONObject("alipay_trade_app_pay_response")
            ?: response?.optJSONObject("error_response")
          val resultStatus = result["resultStatus"].orEmpty()
          // For example, a code of "10000" passes the four-to-six-digit check below, while "abc"
          // is sent on as "".
          val alipayCode = appPayResponse?.optString("code", "").orEmpty()
          val alipaySubCode = appPayResponse?.optString("sub_code", "").orEmpty()
          val memo = result["memo"].orEmpty()
          // Branches are tested in order, so a memo matching several keyword groups takes the
          // first matching category.
          val memoCategory = when {
            memo.isEmpty() -> "empty"
            memo.contains("验签") || memo.contains("签名") -> "signature"
            memo.contains("权限") || memo.contains("未授权") -> "permission"
            memo.contains("未上线") || memo.contains("未发布") -> "app_not_online"
            memo.contains("订单参数") || memo.contains("参数异常") -> "merchant_parameters"
            else -> "other"
          }
          // Only values matching the expected formats are passed on; anything else becomes "".
          promise.resolve(
            mapOf(
              "resultStatus" to if (Regex("[0-9]{4}").matches(resultStatus)) resultStatus else "",
              "responseCode" to if (Regex("[0-9]{4,6}").matches(alipayCode)) alipayCode else "",
              "subCode" to if (Regex("(?:isv|isp|ACQ)\\.[A-Za-z0-9_.-]{1,64}").matches(alipaySubCode)) alipaySubCode else "",
              "memoCategory" to memoCategory,
              "hasResult" to rawResult.isNotEmpty(),
              "hasAppPayResponse" to (appPayResponse != null)
            )
          )
        } catch (_: Exception) {
          // Any exception thrown while calling the SDK or reading its result map lands here.
          promise.reject("launchFailed", "Unable to open Alipay", null)
        } finally {
          // Runs after both resolve and reject, so a later call can start.
          paying.set(false)
        }
      }.start()
    }
  }

  private fun installed(): Boolean {
    // Without a React context, the app is reported as not installed.
    val context = appContext.reactContext ?: return false
    return try {
      // A package that is present but disabled also counts as not installed.
      context.packageManager.getApplicationInfo("com.eg.android.AlipayGphone", 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }
  }
}
