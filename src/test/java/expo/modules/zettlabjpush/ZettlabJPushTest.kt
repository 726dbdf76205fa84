/*
 * Robolectric tests of ZettlabJPushModule, ZettlabJPushMessageReceiver and ZettlabJPushOpenStore
 * together on one Application, with no activity. The receiver turns a NotificationMessage's JSON
 * extras into a payload of allowed, non-blank keys plus a source. An arrival reaches a listener
 * and is otherwise dropped. An open reaches a listener, or else is queued in the store and the
 * launcher activity started. Other tests cover the queue functions, consent, registration logging,
 * queue size, payload filtering, ID precedence, malformed extras and a stale module's detach.
 * Tests idle the main looper before checking events.
 */
package expo.modules.zettlabjpush

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZettlabJPushTest {
  private lateinit var app: Application
  private lateinit var host: AppContext
  private val receiver = ZettlabJPushMessageReceiver()
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * Kept as values so the same lambda instance can be handed to removeListener.
   */
  private val opened: (Map<String, Any?>?) -> Unit = { events += "opened" to it }
  private val arrived: (Map<String, Any?>?) -> Unit = { events += "arrived" to it }

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    host = AppContext(app)
    host.load(ZettlabJPushModule())
  }

  private fun call(function: String, vararg args: Any?) =
      RecordingPromise().also { host.call("ZettlabJPush", function, args.toList(), it) }

  private fun message(extras: String) = NotificationMessage().apply { notificationExtras = extras }

  /**
   * Wraps the ID in JSON extras and calls the receiver the way a real open would.
   */
  private fun open(id: String) =
      receiver.onNotifyMessageOpened(app, message("""{"notification_id":"$id"}"""))

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Reads the store directly, without going through the module.
   */
  private fun pending() = ZettlabJPushOpenStore.peekPending(app)

  @Test
  fun arrivalReachesAListenerAndIsDroppedWithout() {
    host.addListener("ZettlabJPush", "onNotificationArrived", arrived)
    receiver.onNotifyMessageArrived(app, message("""{"notification_id":"n1","kind":"chat"}"""))
    idle()
    // The payload gains "source" set to "jpush" even though the extras carried none.
    assertEquals(
        listOf("arrived" to mapOf("notification_id" to "n1", "kind" to "chat", "source" to "jpush")),
        events,
    )

    host.removeListener("ZettlabJPush", "onNotificationArrived", arrived)
    receiver.onNotifyMessageArrived(app, message("""{"notification_id":"n2"}"""))
    idle()
    assertEquals(1, events.size)
    // Without a listener, n2 is neither emitted nor queued, so arrivals are never kept.
    assertEquals(emptyList<Any>(), pending())
  }

  @Test
  fun openIsEmittedToAListenerElseQueuedAndTheAppBroughtUp() {
    val launcher = ComponentName(app, Activity::class.java)
    // A MAIN/LAUNCHER activity gives the receiver something to start when an open is queued.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
        launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )

    host.addListener("ZettlabJPush", "onNotificationOpened", opened)
    open("n1")
    idle()
    assertEquals(listOf("opened" to mapOf("notification_id" to "n1", "source" to "jpush")), events)

    host.removeListener("ZettlabJPush", "onNotificationOpened", opened)
    open("n2")
    idle()
    assertEquals(1, events.size)
    assertEquals(listOf(mapOf("notification_id" to "n2", "source" to "jpush")), pending())
    val started = shadowOf(app).nextStartedActivity
    assertEquals(launcher, started.component)
    // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a context
    // that is not an activity.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun queuedOpensArePeekedAckedAndConsumedOnce() {
    open("n1")
    open("n2")
    open("n3")
    // Peek lists oldest first and leaves all three queued.
    assertEquals(listOf("n1", "n2", "n3"), (call("peekPendingOpens").value as List<*>).ids())
    // The surrounding spaces do not stop n2 from being removed.
    call("ackPendingOpen", " n2 ")
    assertEquals(listOf("n1", "n3"), (call("consumePendingOpens").value as List<*>).ids())
    // The first consume emptied the queue.
    assertEquals(emptyList<Any>(), call("consumePendingOpens").value)
  }

  @Test
  fun consentRoundTripsConfiguresCollectionAndTogglesTheService() {
    val service = ComponentName(app, ZettlabJPushService::class.java)
    // A fresh app has no stored consent.
    assertEquals(false, call("isPrivacyAuthorized").value)

    call("setPrivacyAuthorized", true)
    assertEquals(true, call("isPrivacyAuthorized").value)
    // Consent turns collection auth on, but automatic wakeup and all seven collect switches stay
    // off.
    assertEquals(true, JCollectionAuth.auth)
    assertEquals(false, JCollectionAuth.autoWakeup)
    val control = JPushInterface.collectControl
    assertEquals(
        listOf(false, false, false, false, false, false, false),
        with(control) { listOf(imei, imsi, mac, ssid, bssid, cell, wifi) },
    )
    assertEquals(
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        app.packageManager.getComponentEnabledSetting(service),
    )

    // Withdrawing consent turns auth off and disables the service component again.
    call("setPrivacyAuthorized", false)
    assertEquals(false, call("isPrivacyAuthorized").value)
    assertEquals(false, JCollectionAuth.auth)
    assertEquals(
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        app.packageManager.getComponentEnabledSetting(service),
    )
  }

  @Test
  fun onRegisterLogsOnlyThatItRegistered() {
    // A blank registration ID logs nothing, and a real one logs only "registered", never the ID.
    receiver.onRegister(app, "  ")
    assertEquals(0, ShadowLog.getLogsForTag("ZettlabJPush").size)
    receiver.onRegister(app, "reg-id-1")
    assertEquals(listOf("registered"), ShadowLog.getLogsForTag("ZettlabJPush").map { it.msg })
  }

  @Test
  fun queueKeepsTheNewestEight() {
    (1..9).forEach { open("n$it") }
    assertEquals((2..9).map { "n$it" }, pending().ids())
  }

  @Test
  fun payloadsKeepOnlyAllowedNonBlankKeys() {
    // The value is trimmed, the blank "kind" is dropped and "token" is not an allowed key.
    // "source" defaults to "jpush".
    assertEquals(
        mapOf("notification_id" to "n1", "source" to "jpush"),
        ZettlabJPushOpenStore.payloadFromMessage(
            message("""{"notification_id":" n1 ","kind":" ","token":"secret"}""")),
    )
    // The camelCase ID key is kept, and a "source" from the extras replaces the default.
    assertEquals(
        mapOf("notificationId" to "n2", "source" to "server"),
        ZettlabJPushOpenStore.payloadFromMessage(
            message("""{"notificationId":"n2","source":"server"}""")),
    )
  }

  @Test
  fun notificationIdFollowsItsPrecedence() {
    // notification_id is blank, so the ID taken is notificationId "b", not zettlab_notification_id
    // "c". Acking "c" removes nothing, and acking "b" removes the entry.
    val payload =
        mapOf("notificationId" to "b", "zettlab_notification_id" to "c", "notification_id" to " ")
    ZettlabJPushOpenStore.enqueue(app, payload)
    ZettlabJPushOpenStore.ackPending(app, "c")
    assertEquals(1, pending().size)
    ZettlabJPushOpenStore.ackPending(app, "b")
    assertEquals(0, pending().size)
  }

  @Test
  fun malformedExtrasGiveNoPayload() {
    // Truncated JSON queues nothing, and a JSON array gives a payload of source alone.
    receiver.onNotifyMessageOpened(app, message("""{"notification_id":"""))
    assertEquals(emptyList<Any>(), pending())
    assertEquals(mapOf("source" to "jpush"), ZettlabJPushOpenStore.payloadFromMessage(message("[")))
  }

  @Test
  fun aLateDetachOfAnOldModuleKeepsTheNewerOne() {
    // The newer module attaches before the older host is destroyed. The older module's detach
    // still leaves the open going to the newer module's listener.
    val newer = AppContext(app)
    newer.load(ZettlabJPushModule())
    newer.addListener("ZettlabJPush", "onNotificationOpened", opened)
    host.destroy()
    open("n1")
    idle()
    assertEquals(listOf("opened" to mapOf("notification_id" to "n1", "source" to "jpush")), events)
  }

  private fun List<*>.ids() = map { (it as Map<*, *>)["notification_id"] }
}
