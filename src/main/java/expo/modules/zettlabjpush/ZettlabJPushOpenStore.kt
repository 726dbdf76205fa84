/*
 * Carries notification payloads from the JPush receiver to the module. Each payload is cut down to
 * a fixed key set and must resolve a notification ID. An open goes to an attached module able to
 * emit it; otherwise it joins a SharedPreferences JSON queue capped at eight, dropping the oldest
 * first. An arrival is emitted live or dropped. A single lock guards the weak module reference and
 * the queue, and emission is posted to the main thread. The queue is drained with consumePending,
 * or read with peekPending and pruned with ackPending.
 */
package expo.modules.zettlabjpush

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.jpush.android.api.NotificationMessage
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

internal object ZettlabJPushOpenStore {
    private const val PREFS = "zettlab_jpush_open_store"
    private const val KEY_PENDING = "pending_opens"
    private const val MAX_PENDING = 8
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so this process-wide singleton does not keep a discarded module alive; a
     * collected module counts as absent.
     */
    private var moduleRef: WeakReference<ZettlabJPushModule>? = null

    fun attach(module: ZettlabJPushModule) {
        synchronized(lock) {
            moduleRef = WeakReference(module)
        }
    }

    fun detach(module: ZettlabJPushModule) {
        synchronized(lock) {
            // Identity check so a late detach from an older module cannot clear a newer one that
            // already attached.
            if (moduleRef?.get() === module) {
                moduleRef = null
            }
        }
    }

    fun enqueue(context: Context, payload: Map<String, String>) {
        val sanitized = sanitizePayload(payload)
        if (!hasNotificationID(sanitized)) {
            return
        }
        // The choice and any queue write happen under the lock, but emission is posted after it is
        // released, so module code never runs while the lock is held.
        val live =
                synchronized(lock) {
                    val activeModule = moduleRef?.get()
                    if (activeModule?.canEmitNotificationOpened() == true) {
                        activeModule
                    } else {
                        val queue = readPendingLocked(context).toMutableList()
                        queue.add(sanitized)
                        // With MAX_PENDING 8, a ninth queued open removes index 0, the oldest
                        // entry.
                        while (queue.size > MAX_PENDING) {
                            queue.removeAt(0)
                        }
                        writePendingLocked(context, queue)
                        null
                    }
                }
        live?.let { activeModule ->
            mainHandler.post { activeModule.emitNotificationOpened(sanitized) }
        }
    }

    fun emitArrived(payload: Map<String, String>) {
        val sanitized = sanitizePayload(payload)
        if (!hasNotificationID(sanitized)) {
            return
        }
        val live =
                synchronized(lock) {
                    val activeModule = moduleRef?.get()
                    if (activeModule?.canEmitNotificationArrived() == true) {
                        activeModule
                    } else {
                        null
                    }
                }
        live?.let { activeModule ->
            mainHandler.post { activeModule.emitNotificationArrived(sanitized) }
        }
    }

    fun consumePending(context: Context): List<Map<String, String>> {
        synchronized(lock) {
            val items = readPendingLocked(context)
            // Reading and clearing share one locked block, so an enqueue cannot land between them
            // and be wiped.
            writePendingLocked(context, emptyList())
            return items
        }
    }

    fun peekPending(context: Context): List<Map<String, String>> {
        synchronized(lock) {
            return readPendingLocked(context)
        }
    }

    fun ackPending(context: Context, notificationID: String) {
        val normalized = notificationID.trim()
        if (normalized.isEmpty()) {
            return
        }
        synchronized(lock) {
            // Drops every queued payload whose resolved ID equals the trimmed argument, duplicates
            // included.
            val queue =
                    readPendingLocked(context).filter { payload ->
                        payloadNotificationID(payload) != normalized
                    }
            writePendingLocked(context, queue)
        }
    }

    fun payloadFromMessage(message: NotificationMessage?): Map<String, String> {
        val fromExtras = mutableMapOf<String, String>()
        // Only the extras JSON object is read, and each value is coerced with optString. Malformed
        // JSON leaves the map empty, so the result holds just the default source and later fails
        // the ID check.
        val extrasRaw = message?.notificationExtras?.trim().orEmpty()
        if (extrasRaw.isNotEmpty()) {
            try {
                val obj = JSONObject(extrasRaw)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    putIfNotBlank(fromExtras, key, obj.optString(key, ""))
                }
            } catch (_: Throwable) {
                // ignore malformed extras
            }
        }
        return sanitizePayload(fromExtras)
    }

    private fun sanitizePayload(raw: Map<String, String>): Map<String, String> {
        // Keys outside this set are discarded; three spellings of the notification ID are
        // accepted.
        val allowedKeys =
                setOf(
                        "notification_id",
                        "notificationId",
                        "zettlab_notification_id",
                        "kind",
                        "source"
                )
        val sanitized = mutableMapOf<String, String>()
        for ((key, value) in raw) {
            if (key !in allowedKeys) {
                continue
            }
            putIfNotBlank(sanitized, key, value)
        }
        // A payload with no usable source is tagged "jpush".
        if (!sanitized.containsKey("source")) {
            sanitized["source"] = "jpush"
        }
        return sanitized
    }

    private fun hasNotificationID(payload: Map<String, String>): Boolean {
        return payloadNotificationID(payload).isNotEmpty()
    }

    private fun payloadNotificationID(payload: Map<String, String>): String {
        // Precedence is notification_id, then notificationId, then zettlab_notification_id, and a
        // blank value falls through. For example, notification_id " " with notificationId "a1"
        // yields "a1".
        return payload["notification_id"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: payload["notificationId"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: payload["zettlab_notification_id"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: ""
    }

    /**
     * Corrupt stored JSON gives an empty list instead of throwing. Non-object elements, and
     * objects with no non-blank pairs, are skipped.
     */
    private fun readPendingLocked(context: Context): List<Map<String, String>> {
        val raw =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PENDING, "[]")
                        ?: "[]"
        val array =
                try {
                    JSONArray(raw)
                } catch (_: Throwable) {
                    return emptyList()
                }
        val out = ArrayList<Map<String, String>>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            val map = mutableMapOf<String, String>()
            val keys = entry.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                putIfNotBlank(map, key, entry.optString(key, ""))
            }
            if (map.isNotEmpty()) {
                out.add(map)
            }
        }
        return out
    }

    /**
     * apply persists asynchronously but updates the in-memory preferences at once, so the next
     * locked read sees the new queue.
     */
    private fun writePendingLocked(context: Context, pending: List<Map<String, String>>) {
        val array = JSONArray()
        for (item in pending) {
            val obj = JSONObject()
            for ((key, value) in item) {
                obj.put(key, value)
            }
            array.put(obj)
        }
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING, array.toString())
                .apply()
    }

    /**
     * Key and value are both trimmed, and the pair is stored only when both are non-empty, so
     * blank entries never reach a payload.
     */
    private fun putIfNotBlank(out: MutableMap<String, String>, key: String?, value: String?) {
        val normalizedKey = key?.trim().orEmpty()
        val normalizedValue = value?.trim().orEmpty()
        if (normalizedKey.isNotEmpty() && normalizedValue.isNotEmpty()) {
            out[normalizedKey] = normalizedValue
        }
    }
}
