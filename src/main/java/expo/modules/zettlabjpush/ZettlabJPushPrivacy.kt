/*
 * Records whether the user accepted the push agreement and applies that choice. Consent is stored
 * as an agreement version in SharedPreferences. The push service component is switched on or off
 * through PackageManager. configure passes consent to JCollectionAuth, turns off auto wakeup, and
 * disables each identifier category listed in the collect control.
 */
package expo.modules.zettlabjpush

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushCollectControl

internal object ZettlabJPushPrivacy {
    private const val PREFS_NAME = "zettlab_jpush_privacy"
    private const val KEY_AUTHORIZED_AGREEMENT_VERSION = "authorized_agreement_version"
    /**
     * Raising this makes any stored consent for an earlier version read as unauthorized.
     */
    private const val AGREEMENT_VERSION = 1

    fun isAuthorized(context: Context): Boolean {
        return context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_AUTHORIZED_AGREEMENT_VERSION, 0) == AGREEMENT_VERSION
    }

    /**
     * Revoking stores 0, which never equals AGREEMENT_VERSION. commit writes synchronously, so the
     * choice is on disk before this returns.
     */
    fun setAuthorized(context: Context, authorized: Boolean) {
        context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(
                        KEY_AUTHORIZED_AGREEMENT_VERSION,
                        if (authorized) AGREEMENT_VERSION else 0
                )
                .commit()
    }

    fun setPushServiceEnabled(context: Context, enabled: Boolean) {
        val applicationContext = context.applicationContext
        val state =
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        applicationContext.packageManager.setComponentEnabledSetting(
                ComponentName(applicationContext, ZettlabJPushService::class.java),
                state,
                PackageManager.DONT_KILL_APP
        )
    }

    fun configure(context: Context, authorized: Boolean) {
        val applicationContext = context.applicationContext
        JCollectionAuth.setAuth(applicationContext, authorized)
        // Auto wakeup stays off whether or not consent was given.
        JCollectionAuth.enableAutoWakeup(applicationContext, false)
        JPushInterface.setCollectControl(
                applicationContext,
                JPushCollectControl.Builder()
                        .imei(false)
                        .imsi(false)
                        .mac(false)
                        .ssid(false)
                        .bssid(false)
                        .cell(false)
                        .wifi(false)
                        .build()
        )
    }
}
