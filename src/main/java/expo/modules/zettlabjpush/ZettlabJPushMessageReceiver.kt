/*
 * Handles JPush callbacks. An arrived notification's extras become a filtered payload that the
 * open store emits only if a module is live. An opened notification is emitted or queued through
 * the store, and then the app's launch activity is brought forward. Registration only logs, and
 * only when the ID is non-blank.
 */
package expo.modules.zettlabjpush

import android.content.Context
import android.content.Intent
import android.util.Log
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class ZettlabJPushMessageReceiver : JPushMessageReceiver() {
    override fun onRegister(
        context: Context?,
        registrationId: String?
    ) {
        if (registrationId?.trim().isNullOrEmpty()) return
        Log.d(TAG, "registered")
    }

    override fun onNotifyMessageArrived(
        context: Context?,
        message: NotificationMessage?
    ) {
        ZettlabJPushOpenStore.emitArrived(ZettlabJPushOpenStore.payloadFromMessage(message))
    }

    override fun onNotifyMessageOpened(
        context: Context?,
        message: NotificationMessage?
    ) {
        // With no context there is nowhere to persist the payload or start an activity, so the
        // open is dropped.
        val appContext = context?.applicationContext ?: return
        ZettlabJPushOpenStore.enqueue(appContext, ZettlabJPushOpenStore.payloadFromMessage(message))
        openApp(appContext)
    }

    private fun openApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TOP
        // with SINGLE_TOP reuses a running launch activity instead of stacking a new one.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "ZettlabJPush"
    }
}
