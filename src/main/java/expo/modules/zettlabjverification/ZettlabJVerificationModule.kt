/*
 * Bridges the JVerification one-tap phone login SDK to a JavaScript module named
 * ZettlabJVerification, with calls to initialize, check availability, pre-login, present the
 * authorization page and dismiss it. loginAuth creates one JVerificationAuthorizationAttempt and
 * stores it in activeAuthorization before any SDK call, then installs a UI config, a page-event
 * listener and a verify listener. SDK callbacks, the switch-phone click, dismissLoginAuth and
 * presentation failures all end in attempt.finish. The attempt's completion callback clears
 * activeAuthorization, may close the page, and resolves the pending promise with a map from
 * mapVerifyResult. OnDestroy, both attempt functions and the SDK callbacks reach
 * activeAuthorization and destroyed on the main looper.
 */
package expo.modules.zettlabjverification

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.api.utils.JCollectionAuth
import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jiguang.verifysdk.api.VerifyListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class ZettlabJVerificationModule : Module() {
  /**
   * Main-looper handler used by runOnMain and as the timer the attempt schedules its delayed
   * actions on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Non-null while a loginAuth call is pending, which makes later loginAuth calls resolve busy;
   * the attempt's completion callback sets it back to null.
   */
  private var activeAuthorization: JVerificationAuthorizationAttempt? = null
  /**
   * Set once in OnDestroy; afterwards loginAuth resolves unavailable and late page-open events no
   * longer close the page.
   */
  private var destroyed = false

  override fun definition() =
      ModuleDefinition {
        Name("ZettlabJVerification")
        Events("onAuthPageEvent")
        // Routed through runOnMain so teardown is ordered with the main-thread attempt code that
        // reads the same fields.
        OnDestroy {
          runOnMain {
            destroyed = true
            activeAuthorization?.destroy()
            activeAuthorization = null
          }
        }

        // Missing options, or a debug value that is not a Boolean, gives debug false. Collection
        // authorization is set to true on every call, including when the SDK is already
        // initialized and the promise resolves at once.
        AsyncFunction("initialize") { options: Map<String, Any?>?, promise: Promise ->
          val debug = options?.get("debug") as? Boolean ?: false
          val context = requireAppContext()
          JVerificationInterface.setDebugMode(debug)
          JCollectionAuth.setAuth(context, true)
          if (JVerificationInterface.isInitSuccess()) {
            promise.resolve(null)
            return@AsyncFunction
          }
          // Settles the promise only once, whatever the SDK reports afterwards.
          val settled = AtomicBoolean(false)
          JVerificationInterface.init(
              context,
              INIT_TIMEOUT_MS,
              object : RequestCallback<String> {
                // Any code other than CODE_INIT_SUCCESS rejects; for example, code 1234 with
                // message "x" gives "JVerification init failed (1234): x".
                override fun onResult(code: Int, message: String?) {
                  if (!settled.compareAndSet(false, true)) {
                    return
                  }
                  if (code == CODE_INIT_SUCCESS) {
                    promise.resolve(null)
                  } else {
                    promise.reject(
                        "ERR_JVERIFICATION_INIT",
                        "JVerification init failed ($code): $message",
                        null,
                    )
                  }
                }
              },
          )
        }

        // Returns the SDK's answer unchanged; when requireAppContext throws, the call fails
        // instead.
        AsyncFunction("checkVerifyEnable") { ->
          JVerificationInterface.checkVerifyEnable(requireAppContext())
        }

        // Reverses the setAuth(true) done by initialize; a later initialize call turns it back on.
        AsyncFunction("revokeCollectionAuth") { ->
          JCollectionAuth.setAuth(requireAppContext(), false)
        }

        // Always resolves a Boolean: any code other than CODE_PRELOGIN_SUCCESS, a timeout
        // included, gives false. timeoutMs goes to the SDK unchecked, and content and
        // operatorReturn are ignored.
        AsyncFunction("preLogin") { timeoutMs: Int, promise: Promise ->
          // Settles the promise only once, whatever the SDK reports afterwards.
          val settled = AtomicBoolean(false)
          JVerificationInterface.preLogin(
              requireAppContext(),
              timeoutMs,
              object : PreLoginListener {
                // The settled flag drops any repeat callback, so the promise is resolved at most
                // once.
                override fun onResult(code: Int, content: String?, operatorReturn: JSONObject?) {
                  if (!settled.compareAndSet(false, true)) {
                    return
                  }
                  promise.resolve(code == CODE_PRELOGIN_SUCCESS)
                }
              },
          )
        }

        // Runs on the main queue, the same thread the attempt and its callbacks use. Busy and
        // unavailable are resolved as result maps, not rejected.
        AsyncFunction("loginAuth") { uiOptions: Map<String, Any?>?, promise: Promise ->
          // Only one authorization attempt may be in flight at a time.
          if (activeAuthorization != null) {
            promise.resolve(busyResult())
            return@AsyncFunction
          }

          val activity = appContext.currentActivity
          if (destroyed || activity == null || activity.isFinishing || activity.isDestroyed) {
            promise.resolve(unavailableResult())
            return@AsyncFunction
          }

          presentAuthorization(activity, uiOptions, promise)
        }.runOnQueue(Queues.MAIN)

        // With no pending attempt this does nothing. Otherwise it finishes the attempt as
        // cancelled with forced dismissal, so its completion callback closes the page and resolves
        // the pending loginAuth promise with code "cancelled".
        AsyncFunction("dismissLoginAuth") { ->
          activeAuthorization?.finish(
              CODE_LOGIN_CANCELLED,
              null,
              true,
          )
          // Returned so JavaScript gets an empty result, not the value of finish.
          Unit
        }.runOnQueue(Queues.MAIN)
      }

  /**
   * Registers the attempt before building the UI so every listener below can compare against
   * activeAuthorization. An exception thrown while configuring or presenting ends the attempt with
   * CODE_PRESENT_FAILED.
   */
  private fun presentAuthorization(
      activity: Activity,
      uiOptions: Map<String, Any?>?,
      promise: Promise,
  ) {
    // Clamped to 1..13000 ms; for example 0 becomes 1, 20000 becomes 13000, and a missing or
    // non-number value gives 13000.
    val presentationTimeoutMs = (uiOptions?.get("presentationTimeoutMs") as? Number)
        ?.toLong()
        ?.coerceIn(1L, 13_000L)
        ?: 13_000L

    // The scheduler lambda posts the action on the main looper and returns a Runnable that cancels
    // it. The completion lambda receives the final code, content, whether the page was closed by
    // force, and whether it was presented.
    val attempt = JVerificationAuthorizationAttempt(
        presentationTimeoutMs,
        13_000L,
        { delayMs, action ->
          mainHandler.postDelayed(action, delayMs)
          Runnable { mainHandler.removeCallbacks(action) }
        },
        { sdkCode, sdkContent, forciblyDismissed, pagePresented ->
          activeAuthorization = null
          // The dismiss, switch-phone and failure paths pass true. The verify listener passes
          // false because setAutoFinish(true) lets the SDK close its own page.
          if (forciblyDismissed) {
            dismissAuthorizationPage()
          }
          promise.resolve(mapVerifyResult(sdkCode, sdkContent, pagePresented))
        },
    )
    activeAuthorization = attempt

    runCatching {
      // A switch-phone tap finishes the attempt, which maps to code "switch_phone". The event is
      // sent only when finish returns true.
      val config = buildAuthPageUIConfig(activity, uiOptions) {
        if (attempt.finish(
                CODE_SWITCH_PHONE,
                null,
                true,
            )
        ) {
          sendEvent("onAuthPageEvent", mapOf("type" to "switch_phone_clicked"))
        }
      }
      JVerificationInterface.setCustomUIWithConfig(config)

      val loginSettings = LoginSettings().apply {
        // AUTH_TIMEOUT_MS (10000) is the SDK's own timeout, separate from the attempt's
        // presentationTimeoutMs.
        setAutoFinish(true)
        setTimeout(AUTH_TIMEOUT_MS)
        setAuthPageEventListener(
            object : AuthPageEventListener {
              override fun onEvent(cmd: Int, msg: String?) {
                // The listener may fire off the main thread; hopping keeps its checks in order
                // with finish and OnDestroy.
                runOnMain {
                  // Only forward events for an attempt still in flight.
                  if (activeAuthorization == attempt) {
                    // The attempt sees the raw command first. JavaScript then receives it as
                    // rawCode with type "unknown".
                    attempt.onPageEvent(cmd)
                    sendEvent(
                        "onAuthPageEvent",
                        mapOf("type" to "unknown", "rawCode" to cmd),
                    )
                  } else if (
                      !destroyed &&
                      activeAuthorization == null &&
                      attempt.wasForciblyDismissed() &&
                      cmd == JVerificationAuthorizationAttempt.PAGE_OPENED
                  ) {
                    // The dismissed page opened late. If a newer page is
                    // already presenting, it is now the active attempt and must
                    // survive this late callback; only tear down when there's no
                    // new page in flight.
                    dismissAuthorizationPage()
                  }
                }
              }
            },
        )
      }

      JVerificationInterface.loginAuth(
          activity,
          loginSettings,
          object : VerifyListener {
            override fun onResult(
                code: Int,
                content: String?,
                operator: String?,
                operatorReturn: JSONObject?,
            ) {
              runOnMain {
                // The SDK has already closed its page here, so no forced dismissal is requested.
                attempt.finish(code, content, false)
              }
            }
          },
      )
    }.onFailure {
      // Forced dismissal closes any page that did appear; the result becomes the error
      // loginauth_present_failed.
      attempt.finish(
          CODE_PRESENT_FAILED,
          null,
          true,
      )
    }
  }

  /**
   * Exceptions are swallowed so the completion and late-event paths can still go on to resolve or
   * return.
   */
  private fun dismissAuthorizationPage() {
    runCatching { JVerificationInterface.dismissLoginAuthActivity() }
  }

  /**
   * Runs inline when already on the main thread, keeping the caller's order; otherwise the block
   * runs later, after the call returns.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post { block() }
    }
  }

  /**
   * Theme "conversation-dark" builds a bottom sheet; any other or missing theme builds the
   * full-screen page below.
   */
  private fun buildAuthPageUIConfig(
      activity: Activity,
      uiOptions: Map<String, Any?>?,
      onSwitchPhone: () -> Unit,
  ): JVerifyUIConfig {
    val theme = uiOptions?.get("theme") as? String
    if (theme == "conversation-dark") {
      return buildConversationDarkUIConfig(activity, uiOptions, onSwitchPhone)
    }

    val metrics = activity.resources.displayMetrics
    // For example, 1080 px at density 2.75 gives 392 dp, so the login button is 392 - 48 = 344 dp
    // wide.
    val screenWidthDp = (metrics.widthPixels / metrics.density).toInt()
    // A missing, non-string or blank value falls back to the built-in label; switchPhoneText works
    // the same way.
    val logBtnText = (uiOptions?.get("logBtnText") as? String)?.takeIf { it.isNotBlank() }
        ?: "本机号码一键登录"
    val switchPhoneText = (uiOptions?.get("switchPhoneText") as? String)?.takeIf { it.isNotBlank() }
        ?: "切换其他手机号登录"
    // Drops entries that are not maps or lack a non-blank name and url, keeping order; only the
    // first two are used. For example, [{name:"A",url:""},{name:"B",url:"u"}] makes B the first
    // document and leaves the second as the default.
    val privacyDocs = (uiOptions?.get("privacyDocs") as? List<*>).orEmpty()
        .mapNotNull { item ->
          val map = item as? Map<*, *>
          val name = map?.get("name") as? String
          val url = map?.get("url") as? String
          if (
              name.isNullOrBlank() ||
              url.isNullOrBlank()
          ) {
            null
          } else {
            name to url
          }
        }
    val privacy1 = privacyDocs.getOrNull(0) ?: ("用户服务协议" to
        "https://legal.example/pages/terms-of-service-zh-cn")
    val privacy2 = privacyDocs.getOrNull(1) ?: ("隐私政策" to
        "https://legal.example/pages/privacy-policy-zh-cn")
    // Its top margin is converted to pixels by hand, for example 366 dp × 3.0 density = 1098 px,
    // while the builder offsets below are passed as dp.
    val switchPhoneView = TextView(activity).apply {
      text = switchPhoneText
      setTextColor(0xFF4A4847.toInt())
      textSize = 15f
      gravity = Gravity.CENTER
      layoutParams = RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT,
      ).apply {
        topMargin = (SWITCH_TOP_DP * metrics.density).toInt()
      }
    }

    // setPrivacyState(false) starts the agreement checkbox unchecked, and enableHintToast supplies
    // the toast shown when login is tapped without ticking it.
    return JVerifyUIConfig.Builder()
        .setNavTransparent(true)
        .setNavText("")
        .setNavReturnImgPath("jverify_back_arrow")
        .setLogoImgPath("jverify_logo")
        .setLogoWidth(72)
        .setLogoHeight(72)
        .setLogoOffsetY(LOGO_TOP_DP)
        .setNumberColor(0xFF121212.toInt())
        .setNumberSize(26)
        .setNumFieldOffsetY(NUMBER_TOP_DP)
        .setSloganTextColor(0xFF999999.toInt())
        .setSloganOffsetY(SLOGAN_TOP_DP)
        .setLogBtnText(logBtnText)
        .setLogBtnTextColor(0xFFFFFFFF.toInt())
        .setLogBtnImgPath("jverify_btn_bg")
        .setLogBtnWidth(screenWidthDp - 24 * 2)
        .setLogBtnHeight(48)
        .setLogBtnOffsetY(BTN_TOP_DP)
        .setAppPrivacyOne(privacy1.first, privacy1.second)
        .setAppPrivacyTwo(privacy2.first, privacy2.second)
        .setAppPrivacyColor(0xFF999999.toInt(), 0xFF121212.toInt())
        .setPrivacyState(false)
        .enableHintToast(
            true,
            Toast.makeText(activity, "请勾选协议", Toast.LENGTH_SHORT),
        )
        .setUncheckedImgPath("jverify_checkbox_unchecked")
        .setCheckedImgPath("jverify_checkbox_checked")
        .setPrivacyTextSize(PRIVACY_TEXT_SP)
        .setPrivacyCheckboxSize(PRIVACY_CHECKBOX_DP)
        .setPrivacyOffsetY(34)
        .setPrivacyTextCenterGravity(true)
        .setPrivacyWithBookTitleMark(true)
        .addCustomView(
            switchPhoneView,
            false,
            JVerifyUIClickCallback { _, _ -> onSwitchPhone() },
        )
        .build()
  }

  /**
   * Parses options exactly as the full-screen builder does; the differences are a sheet as wide as
   * the screen and SHEET_HEIGHT_DP tall, a hidden logo, dark colors and sheet-relative offsets.
   */
  private fun buildConversationDarkUIConfig(
      activity: Activity,
      uiOptions: Map<String, Any?>?,
      onSwitchPhone: () -> Unit,
  ): JVerifyUIConfig {
    val metrics = activity.resources.displayMetrics
    val screenWidthDp = (metrics.widthPixels / metrics.density).toInt()
    val logBtnText = (uiOptions?.get("logBtnText") as? String)?.takeIf { it.isNotBlank() }
        ?: "本机号码一键登录"
    val switchPhoneText = (uiOptions?.get("switchPhoneText") as? String)?.takeIf { it.isNotBlank() }
        ?: "切换其他手机号登录"
    val privacyDocs = (uiOptions?.get("privacyDocs") as? List<*>).orEmpty()
        .mapNotNull { item ->
          val map = item as? Map<*, *>
          val name = map?.get("name") as? String
          val url = map?.get("url") as? String
          if (
              name.isNullOrBlank() ||
              url.isNullOrBlank()
          ) {
            null
          } else {
            name to url
          }
        }
    // Fall back to default documents so the SDK always receives both links.
    val privacy1 = privacyDocs.getOrNull(0) ?: ("用户服务协议" to
        "https://legal.example/pages/terms-of-service-zh-cn")
    val privacy2 = privacyDocs.getOrNull(1) ?: ("隐私政策" to
        "https://legal.example/pages/privacy-policy-zh-cn")
    val switchPhoneView = TextView(activity).apply {
      text = switchPhoneText
      setTextColor(0xFF9EA0A5.toInt())
      textSize = 14f
      gravity = Gravity.CENTER
      layoutParams = RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT,
      ).apply {
        // Measured from the top of the sheet, not the screen.
        topMargin = (SHEET_SWITCH_TOP_DP * metrics.density).toInt()
      }
    }

    return JVerifyUIConfig.Builder()
        .setDialogTheme(
            screenWidthDp,
            SHEET_HEIGHT_DP,
            0,
            0,
            true,
        )
        .setAuthBGImgPath("jverify_sheet_bg_dark")
        .setNavTransparent(true)
        .setNavText("")
        .setNavReturnImgPath("jverify_back_arrow")
        .setLogoHidden(true)
        .setNumberColor(0xFFF3F5F7.toInt())
        .setNumberSize(24)
        .setNumFieldOffsetY(SHEET_NUMBER_TOP_DP)
        .setSloganTextColor(0xFF6B6F76.toInt())
        .setSloganOffsetY(SHEET_SLOGAN_TOP_DP)
        .setLogBtnText(logBtnText)
        .setLogBtnTextColor(0xFFFFFFFF.toInt())
        .setLogBtnImgPath("jverify_btn_bg_brand")
        .setLogBtnWidth(screenWidthDp - 24 * 2)
        .setLogBtnHeight(48)
        .setLogBtnOffsetY(SHEET_BTN_TOP_DP)
        .setAppPrivacyOne(privacy1.first, privacy1.second)
        .setAppPrivacyTwo(privacy2.first, privacy2.second)
        .setAppPrivacyColor(0xFF9EA0A5.toInt(), 0xFF7E7FEF.toInt())
        .setPrivacyState(false)
        .enableHintToast(
            true,
            Toast.makeText(activity, "请勾选协议", Toast.LENGTH_SHORT),
        )
        .setUncheckedImgPath("jverify_checkbox_unchecked")
        .setCheckedImgPath("jverify_checkbox_checked")
        .setPrivacyTextSize(PRIVACY_TEXT_SP)
        .setPrivacyCheckboxSize(PRIVACY_CHECKBOX_DP)
        .setPrivacyOffsetY(18)
        .setPrivacyTextCenterGravity(true)
        .setPrivacyWithBookTitleMark(true)
        .addCustomView(switchPhoneView, false) { _, _ -> onSwitchPhone() }
        .build()
  }

  /**
   * Every map has "ok". Success needs a non-blank trimmed token, otherwise it becomes the error
   * empty_login_token. cancelled and switch_phone omit pagePresented, and any other code, such as
   * -1, becomes the error "jverification_code_-1".
   */
  private fun mapVerifyResult(
      code: Int,
      content: String?,
      pagePresented: Boolean,
  ): Map<String, Any> =
      when (code) {
        CODE_LOGIN_SUCCESS -> {
          val token = content?.trim().orEmpty()
          if (token.isNotEmpty()) {
            mapOf("ok" to true, "loginToken" to token)
          } else {
            errorResult("empty_login_token", pagePresented)
          }
        }
        CODE_LOGIN_CANCELLED ->
            mapOf("ok" to false, "code" to "cancelled")
        CODE_SWITCH_PHONE ->
            mapOf("ok" to false, "code" to "switch_phone")
        CODE_PRESENT_FAILED ->
            errorResult("loginauth_present_failed", pagePresented)
        JVerificationAuthorizationAttempt.TIMEOUT ->
            // Timed out; reports whether the page had been shown.
            mapOf("ok" to false, "code" to "timeout", "pagePresented" to pagePresented)
        else -> errorResult("jverification_code_$code", pagePresented)
      }

  /**
   * Prefers the React context, falls back to the current activity, and hands out the application
   * context of either. It throws when neither exists.
   */
  private fun requireAppContext(): Context {
    val context = appContext.reactContext ?: appContext.currentActivity
    return context?.applicationContext
        ?: throw IllegalStateException("Android context is not available")
  }

  private fun unavailableResult() =
      mapOf(
          "ok" to false,
          "code" to "unavailable",
          "message" to "no foreground activity",
          "pagePresented" to false,
      )

  /**
   * Unlike unavailableResult, busy is reported under the generic code "error" with message "busy".
   */
  private fun busyResult() =
      mapOf(
          "ok" to false,
          "code" to "error",
          "message" to "busy",
          "pagePresented" to false,
      )

  private fun errorResult(reason: String, pagePresented: Boolean) =
      mapOf(
          "ok" to false,
          "code" to "error",
          "message" to reason,
          "pagePresented" to pagePresented,
      )

  /**
   * Timeouts are in milliseconds, layout offsets in dp from the page or sheet top, text in sp. The
   * success codes are compared with SDK results; the negative codes are passed to finish by this
   * module itself.
   */
  private companion object {
    const val AUTH_TIMEOUT_MS = 10_000
    const val INIT_TIMEOUT_MS = 10_000
    const val LOGO_TOP_DP = 90
    const val NUMBER_TOP_DP = 200
    const val SLOGAN_TOP_DP = 244
    const val BTN_TOP_DP = 300
    const val SWITCH_TOP_DP = 366
    const val PRIVACY_TEXT_SP = 12
    const val PRIVACY_CHECKBOX_DP = 20
    const val SHEET_HEIGHT_DP = 340
    const val SHEET_NUMBER_TOP_DP = 56
    const val SHEET_SLOGAN_TOP_DP = 96
    const val SHEET_BTN_TOP_DP = 136
    const val SHEET_SWITCH_TOP_DP = 200

    const val CODE_INIT_SUCCESS = 8000
    const val CODE_PRELOGIN_SUCCESS = 7000
    const val CODE_LOGIN_SUCCESS = 6000
    const val CODE_LOGIN_CANCELLED = 6002
    const val CODE_SWITCH_PHONE = -9001
    const val CODE_PRESENT_FAILED = -9002
  }
}
