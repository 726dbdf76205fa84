/*
 * Robolectric tests of ZettlabJVerificationModule's functions through an AppContext host with a
 * resumed activity. JVerificationInterface exposes, as static fields, what the module handed it:
 * the init callback, the verify listener, the login settings, the custom UI config's setter calls
 * and the activity the page was shown on. Tests read these fields and drive the callbacks by hand.
 * setUp resets them and records every onAuthPageEvent. Work and deadlines run on the main looper,
 * so idle(ms) advances its clock to fire them.
 */
package expo.modules.zettlabjverification

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import cn.jiguang.api.utils.JCollectionAuth
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.RecordingPromise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ZettlabJVerificationModuleTest {
  private lateinit var activity: Activity
  private lateinit var host: AppContext
  private val events = mutableListOf<Map<String, Any?>?>()

  @Before
  fun setUp() {
    // These statics would otherwise carry a page, config or init state over from the previous
    // test.
    JVerificationInterface.initSuccess = false
    JVerificationInterface.customUIConfig = null
    JVerificationInterface.loginPage = null
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = AppContext(activity.applicationContext, activity)
    host.load(ZettlabJVerificationModule())
    host.addListener("ZettlabJVerification", "onAuthPageEvent") { events += it }
  }

  private fun call(function: String, vararg args: Any?) =
      RecordingPromise().also { host.call("ZettlabJVerification", function, args.toList(), it) }

  /**
   * idleFor runs what is due now and then advances the main looper's clock by ms, firing each task
   * that falls due.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Sends a page event with an empty message through the listener the module put in loginSettings.
   */
  private fun pageEvent(cmd: Int) =
      JVerificationInterface.loginSettings.authPageEventListener.onEvent(cmd, "")

  private fun carrier(code: Int, content: String?) =
      JVerificationInterface.verifyListener.onResult(code, content, null, null)

  /**
   * Each setter name maps to the list of its arguments. The result is null when the module never
   * called that setter.
   */
  private fun page(setter: String) = JVerificationInterface.customUIConfig.values[setter]

  private fun offMobileData() {
    val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A connected Wi-Fi network as the active one takes the device off mobile data.
    shadowOf(manager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI,
            0,
            true,
            NetworkInfo.State.CONNECTED,
        ))
  }

  private fun error(message: String, pagePresented: Boolean) =
      mapOf("ok" to false, "code" to "error", "message" to message, "pagePresented" to pagePresented)

  @Test
  fun initializeAppliesDebugAndConsentThenInitsOnce() {
    val first = call("initialize", mapOf("debug" to true))
    // Nothing settles until the main looper runs, and then the promise resolves null with debug
    // mode and collection consent both on.
    assertFalse(first.settled)
    idle()
    assertTrue(first.settled)
    assertNull(first.value)
    assertTrue(JVerificationInterface.debugMode)
    assertEquals(true, JCollectionAuth.auth)

    val callback = JVerificationInterface.initCallback
    assertTrue(call("initialize", null).settled)
    // A second initialize settles at once and leaves the same init callback, so initialization ran
    // only once.
    assertSame(callback, JVerificationInterface.initCallback)
  }

  @Test
  fun initializeRejectsAFailedInitAndIgnoresTheLateAnswer() {
    val promise = call("initialize", null)
    // Code 2001 rejects with ERR_JVERIFICATION_INIT, and the later idle does not settle the
    // promise a second time.
    JVerificationInterface.initCallback.onResult(2001, "failed")
    assertEquals("ERR_JVERIFICATION_INIT", promise.code)
    idle()
    assertEquals(1, promise.settlements)
  }

  @Test
  fun checkVerifyEnableNeedsMobileData() {
    // Before offMobileData, Robolectric's default network gives true.
    assertEquals(true, call("checkVerifyEnable").value)
    offMobileData()
    assertEquals(false, call("checkVerifyEnable").value)
  }

  @Test
  fun revokeCollectionAuthWithdrawsConsent() {
    JCollectionAuth.auth = true
    assertTrue(call("revokeCollectionAuth").settled)
    assertEquals(false, JCollectionAuth.auth)
  }

  @Test
  fun preLoginResolvesTrueOnMobileDataAndFalseOff() {
    val onMobile = call("preLogin", 5000)
    idle()
    assertEquals(true, onMobile.value)

    offMobileData()
    val off = call("preLogin", 5000)
    idle()
    // Off mobile data, preLogin resolves false instead of rejecting.
    assertEquals(false, off.value)
    assertNull(off.code)
  }

  @Test
  fun loginAuthPresentsTheFullPageAndResolvesTheTrimmedToken() {
    val promise = call("loginAuth", null)
    // The page is shown on the current activity, and with no dialog theme it is the full page.
    assertSame(activity, JVerificationInterface.loginPage)
    assertNull(page("setDialogTheme"))
    val screenWidthDp = (activity.resources.displayMetrics.run { widthPixels / density }).toInt()
    // Width in dp is widthPixels divided by density, truncated, and the button is 48 dp narrower.
    // For example, a 360 dp screen gives 312.
    assertEquals(listOf(screenWidthDp - 48), page("setLogBtnWidth"))
    assertEquals(listOf("本机号码一键登录"), page("setLogBtnText"))

    // Page events 2, 6 and 8 are passed to JavaScript as type "unknown" with their raw code.
    pageEvent(2)
    pageEvent(6)
    pageEvent(8)
    // Code 6000 with " token " resolves ok with the trimmed token.
    carrier(6000, " token ")

    assertEquals(mapOf("ok" to true, "loginToken" to "token"), promise.value)
    assertEquals(
        listOf(2, 6, 8).map { mapOf("type" to "unknown", "rawCode" to it) },
        events,
    )
    // The cancel that the scheduler hands back took each deadline off the main looper.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
  }

  @Test
  fun loginAuthMapsCarrierResults() {
    // Code 6000 with a blank token is the error empty_login_token, 6002 is cancelled, and 6001 is
    // reported as jverification_code_6001.
    val cases =
        listOf(
            6000 to error("empty_login_token", false),
            6002 to mapOf("ok" to false, "code" to "cancelled"),
            6001 to error("jverification_code_6001", false),
        )
    for ((code, expected) in cases) {
      val promise = call("loginAuth", null)
      carrier(code, "  ")
      assertEquals(expected, promise.value)
    }
  }

  @Test
  fun loginAuthIsUnavailableWithoutAnActivityAndBusyWhileInFlight() {
    val unavailable =
        mapOf(
            "ok" to false,
            "code" to "unavailable",
            "message" to "no foreground activity",
            "pagePresented" to false,
        )
    // With no current activity, loginAuth resolves unavailable at once and presents no page.
    host.currentActivity = null
    assertEquals(unavailable, call("loginAuth", null).value)

    host.currentActivity = activity
    val first = call("loginAuth", null)
    // A second call while one is in flight resolves busy at once, and the first stays pending.
    assertEquals(error("busy", false), call("loginAuth", null).value)
    assertFalse(first.settled)
  }

  @Test
  fun loginAuthTimesOutBeforeThePageShowsAndAfterItCloses() {
    val notShown = call("loginAuth", mapOf("presentationTimeoutMs" to 500))
    // 500 ms passes without the page showing. At 499 ms nothing has settled, and at 500 ms the
    // result is a timeout with pagePresented false and the page removed.
    idle(499)
    assertFalse(notShown.settled)
    idle(1)
    assertEquals(
        mapOf("ok" to false, "code" to "timeout", "pagePresented" to false),
        notShown.value,
    )
    assertNull(JVerificationInterface.loginPage)

    val closed = call("loginAuth", null)
    pageEvent(2)
    pageEvent(1)
    // After events 2 and 1, with no time elapsed since the call, the result is a timeout with
    // pagePresented true: still pending at 12 999 ms and settled at 13 000 ms.
    idle(12_999)
    assertFalse(closed.settled)
    idle(1)
    assertEquals(mapOf("ok" to false, "code" to "timeout", "pagePresented" to true), closed.value)
  }

  @Test
  fun switchPhoneClickEndsTheLoginAndTellsJavaScript() {
    val promise = call("loginAuth", null)
    // The custom view is argument 0 of addCustomView and its click callback is argument 2.
    val view = page("addCustomView")!![0] as TextView
    val click = page("addCustomView")!![2] as JVerifyUIClickCallback
    click.onClicked(activity, view)

    assertEquals(mapOf("ok" to false, "code" to "switch_phone"), promise.value)
    assertEquals(listOf(mapOf("type" to "switch_phone_clicked")), events)
    assertNull(JVerificationInterface.loginPage)
    // The first click resolves switch_phone, emits one event and closes the page. A second click
    // emits nothing further.
    click.onClicked(activity, view)
    assertEquals(1, events.size)
  }

  @Test
  fun conversationDarkBuildsTheSheetAndBadPrivacyDocsFallBackBySlot() {
    call(
        "loginAuth",
        mapOf(
            "theme" to "conversation-dark",
            "privacyDocs" to
                listOf(
                    mapOf("name" to " ", "url" to "https://terms.example"),
                    mapOf("name" to "Terms", "url" to "https://terms.example"),
                ),
        ),
    )
    val screenWidthDp = (activity.resources.displayMetrics.run { widthPixels / density }).toInt()
    // conversation-dark sets a dialog theme with the screen width in dp, 340, 0, 0 and true.
    assertEquals(listOf(screenWidthDp, 340, 0, 0, true), page("setDialogTheme"))
    assertEquals(listOf("Terms", "https://terms.example"), page("setAppPrivacyOne"))
    // The blank-named doc is not used. Slot one gets the valid Terms doc, and slot two gets the
    // module's default privacy doc.
    assertEquals(
        listOf("隐私政策", "https://legal.example/pages/privacy-policy-zh-cn"),
        page("setAppPrivacyTwo"),
    )
  }

  @Test
  fun dismissLoginAuthResolvesCancelled() {
    val promise = call("loginAuth", null)
    pageEvent(2)
    call("dismissLoginAuth")
    // Dismissing a shown page resolves cancelled and removes the page.
    assertEquals(mapOf("ok" to false, "code" to "cancelled"), promise.value)
    assertNull(JVerificationInterface.loginPage)
  }

  @Test
  fun teardownEndsTheLoginSilentlyAndRefusesNewOnes() {
    val promise = call("loginAuth", null)
    host.destroy()
    // After destroy, neither 20 s of deadlines nor a late carrier success settles the old promise,
    // and a new loginAuth resolves unavailable.
    idle(20_000)
    carrier(6000, "token")
    assertFalse(promise.settled)
    assertEquals("unavailable", (call("loginAuth", null).value as Map<*, *>)["code"])
  }
}
