/*
 * Robolectric tests of ZettlabAlipayModule's isInstalled and pay through an AppContext host with a
 * resumed activity. PayTask.answer is a static Function a test sets to supply the raw result map
 * PayTask returns, or to throw or block. setUp clears it, so with no answer pay ends with status
 * 6001. install registers the ALIPAY package in Robolectric's package manager. sanitized builds
 * the only shape pay resolves with: status, response code and sub code, a memo category, and two
 * flags in place of the raw result.
 */
package expo.modules.zettlabalipay

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.RecordingPromise
import java.util.concurrent.CountDownLatch
import java.util.function.Function
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZettlabAlipayModuleTest {
  private lateinit var activity: Activity
  private lateinit var host: AppContext

  @Before
  fun setUp() {
    // Static, so it is cleared or an answer would leak from one test into the next.
    PayTask.answer = null
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = AppContext(activity.applicationContext, activity)
    host.load(ZettlabAlipayModule())
  }

  private fun call(function: String, vararg args: Any?) =
      RecordingPromise().also { host.call("ZettlabAlipay", function, args.toList(), it) }

  /** Waits for the answer and for the payment thread, which frees the module after answering. */
  private fun pay(order: String = "app_id=1&biz_content=x") =
      call("pay", order).await().also { it.thread?.takeIf { it != Thread.currentThread() }?.join(5000) }

  private fun install(enabled: Boolean = true) {
    // A second install with enabled false makes isInstalled false again at 514, so a disabled
    // package counts as not installed.
    shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply {
          packageName = ALIPAY
          applicationInfo = ApplicationInfo().apply {
            packageName = ALIPAY
            this.enabled = enabled
          }
        })
  }

  /** The test's own answer in place of the stand-in's, as Alipay would give it. */
  private fun answer(status: String, result: String, memo: String = "") {
    // The result is a JSON string and the memo is free text. The module never returns either raw.
    PayTask.answer = Function { mapOf("resultStatus" to status, "result" to result, "memo" to memo) }
  }

  /**
   * The defaults are empty codes, memo category "empty" and both flags false, which is what an
   * answer with no result JSON and no memo gives.
   */
  private fun sanitized(
      status: String,
      code: String = "",
      subCode: String = "",
      memo: String = "empty",
      hasResult: Boolean = false,
      hasAppPayResponse: Boolean = false,
  ) =
      mapOf(
          "resultStatus" to status,
          "responseCode" to code,
          "subCode" to subCode,
          "memoCategory" to memo,
          "hasResult" to hasResult,
          "hasAppPayResponse" to hasAppPayResponse,
      )

  @Test
  fun isInstalledOnlyWhenThePackageIsInstalledAndEnabled() {
    assertEquals(false, call("isInstalled").value)
    install()
    assertEquals(true, call("isInstalled").value)
    install(enabled = false)
    assertEquals(false, call("isInstalled").value)
  }

  @Test
  fun payThroughTheStandInEndsUnpaid() {
    install()
    // With no answer set, pay resolves status 6001 and nothing more.
    assertEquals(sanitized("6001"), pay().value)
  }

  @Test
  fun payPaidGivesTheAppPayResponse() {
    install()
    // code and sub_code are read from alipay_trade_app_pay_response, and both flags turn true.
    answer("9000", """{"alipay_trade_app_pay_response":{"code":"10000","sub_code":"ACQ.OK"}}""")
    assertEquals(
        sanitized("9000", "10000", "ACQ.OK", hasResult = true, hasAppPayResponse = true),
        pay().value,
    )
  }

  @Test
  fun resultsAreSanitized() {
    install()
    // error_response also supplies the code and sub code, and hasAppPayResponse is still true.
    answer("4000", """{"error_response":{"code":"40004","sub_code":"isv.invalid-app"}}""")
    assertEquals(
        sanitized("4000", "40004", "isv.invalid-app", hasResult = true, hasAppPayResponse = true),
        pay().value,
    )

    // Status 900, code "40" and a sub code containing a space all come back as empty strings,
    // while both flags stay true. Values of an unexpected shape are blanked, not passed through.
    answer("900", """{"error_response":{"code":"40","sub_code":"bad code"}}""")
    assertEquals(
        sanitized("", hasResult = true, hasAppPayResponse = true),
        pay().value,
    )

    val memos =
        mapOf(
            "验签出错" to "signature",
            "未授权" to "permission",
            "应用未上线" to "app_not_online",
            "订单参数有误" to "merchant_parameters",
            "其他" to "other",
        )
    // Each memo text is sent alone, with status 4000 and an empty result, and only its category is
    // checked.
    for ((memo, category) in memos) {
      answer("4000", "", memo)
      assertEquals(category, (pay().value as Map<*, *>)["memoCategory"])
    }
  }

  @Test
  fun payAnswersBusyUnavailableNotInstalledAndLaunchFailed() {
    // Before install, pay rejects with notInstalled.
    assertEquals("notInstalled", pay().code)
    install()

    // An exception thrown from PayTask becomes the launchFailed rejection.
    PayTask.answer = Function { throw IllegalStateException("no Alipay") }
    assertEquals("launchFailed", pay().code)

    // The latch keeps the first payment inside PayTask, so the second pay finds one in flight and
    // is rejected busy. Releasing it lets the first resolve 6001, and the join waits until its
    // thread has freed the module.
    val release = CountDownLatch(1)
    PayTask.answer = Function {
      release.await(5, TimeUnit.SECONDS)
      mapOf("resultStatus" to "6001")
    }
    val waiting = call("pay", "order")
    assertEquals("busy", pay().code)
    release.countDown()
    assertEquals("6001", (waiting.await().value as Map<*, *>)["resultStatus"])
    waiting.thread!!.join(5000)

    // A blank order is rejected unavailable, and so is any order once the activity has finished.
    assertEquals("unavailable", pay(" ").code)
    activity.finish()
    assertEquals("unavailable", pay().code)

    // After every outcome above, a payment can start again.
    host.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    PayTask.answer = null
    assertEquals("6001", (pay().value as Map<*, *>)["resultStatus"])
  }

  private companion object {
    const val ALIPAY = "com.eg.android.AlipayGphone"
  }
}
