/*
 * Exposes stored push-privacy consent and the queue of pending notification opens to JavaScript as
 * async functions, and sends the opened and arrived events. Starting or stopping observation of
 * each event sets or clears one volatile flag, which outside callers read through
 * canEmitNotificationOpened or canEmitNotificationArrived before calling the matching emit method.
 * OnCreate and OnDestroy attach and detach this instance in ZettlabJPushOpenStore, so the store
 * only reaches a module that is alive. Every function resolves its Android context through
 * requireAppContext.
 */
package expo.modules.zettlabjpush

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Joins the receiver, the open store and the privacy helper to JavaScript. Notifications are
 * emitted only while JavaScript listens to their event.
 */
class ZettlabJPushModule : Module() {
    @Volatile private var openedObserved = false
    @Volatile private var arrivedObserved = false

    override fun definition() =
            ModuleDefinition {
                Name("ZettlabJPush")
                Events(EVENT_OPENED, EVENT_ARRIVED)
                // The instance is passed to attach and to detach. ZettlabJPushTest shows that
                // destroying an older host's module leaves a newer module's listener still
                // receiving opens.
                OnCreate { ZettlabJPushOpenStore.attach(this@ZettlabJPushModule) }
                OnDestroy { ZettlabJPushOpenStore.detach(this@ZettlabJPushModule) }
                OnStartObserving(EVENT_OPENED) { openedObserved = true }
                OnStopObserving(EVENT_OPENED) { openedObserved = false }
                OnStartObserving(EVENT_ARRIVED) { arrivedObserved = true }
                OnStopObserving(EVENT_ARRIVED) { arrivedObserved = false }

                AsyncFunction("isPrivacyAuthorized") {
                    ZettlabJPushPrivacy.isAuthorized(requireAppContext())
                }

                AsyncFunction("setPrivacyAuthorized") { authorized: Boolean ->
                    val context = requireAppContext()
                    // One flag drives three steps in order: store the consent, apply it to the
                    // SDK's collection settings, then enable or disable the push service
                    // component. True turns all three on and false turns them off, and
                    // isPrivacyAuthorized reads back only the stored value.
                    ZettlabJPushPrivacy.setAuthorized(context, authorized)
                    ZettlabJPushPrivacy.configure(context, authorized)
                    ZettlabJPushPrivacy.setPushServiceEnabled(context, authorized)
                }

                AsyncFunction("peekPendingOpens") {
                    // Peeking returns the queued open payloads and leaves them queued. The JPush
                    // test sees the same list on peek and again later.
                    ZettlabJPushOpenStore.peekPending(requireAppContext())
                }

                AsyncFunction("consumePendingOpens") {
                    // Returns the queue and empties it, so a second consume gives an empty list.
                    ZettlabJPushOpenStore.consumePending(requireAppContext())
                }

                // The ID is passed on untrimmed, yet the tests show that " n2 " still removes the
                // entry for n2. Unknown IDs remove nothing.
                AsyncFunction("ackPendingOpen") { notificationID: String ->
                    ZettlabJPushOpenStore.ackPending(requireAppContext(), notificationID)
                }
            }

    fun canEmitNotificationOpened(): Boolean = openedObserved

    fun emitNotificationOpened(payload: Map<String, String>) {
        sendEvent(EVENT_OPENED, payload)
    }

    fun canEmitNotificationArrived(): Boolean = arrivedObserved

    fun emitNotificationArrived(payload: Map<String, String>) {
        sendEvent(EVENT_ARRIVED, payload)
    }

    private fun requireAppContext(): Context {
        // Prefers the React context and falls back to the current activity.
        val context = appContext.reactContext ?: appContext.currentActivity
        // The application context is returned, never the activity itself. With neither context
        // present, the exception ends the call instead of resolving it.
        return context?.applicationContext
                ?: throw IllegalStateException("Android context is not available")
    }

    companion object {
        private const val EVENT_OPENED = "onNotificationOpened"
        private const val EVENT_ARRIVED = "onNotificationArrived"
    }
}
