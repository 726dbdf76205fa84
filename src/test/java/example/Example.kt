/*
 * Runs once through each module and helper, printing results instead of asserting. It loads three
 * modules into one AppContext host with a live activity and calls one function on each. It then
 * fires a notification open through the receiver and writes an image into a locked share
 * workspace. Last, it sends a marked request through the WebSocket setup interceptor to a local
 * server.
 */
package example

import android.app.Activity
import android.os.Looper
import cn.jpush.android.api.NotificationMessage
import expo.modules.imagemanipulator.ShareOwnedImageOutput
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.RecordingPromise
import expo.modules.networkdiagnostics.TransientWebSocketSetupInterceptor
import expo.modules.zettlabalipay.ZettlabAlipayModule
import expo.modules.zettlabjpush.ZettlabJPushMessageReceiver
import expo.modules.zettlabjpush.ZettlabJPushModule
import expo.modules.zettlabjverification.ZettlabJVerificationModule
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's part, run by Robolectric: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // setup() drives the activity to resumed, so the host can use it as its current activity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = AppContext(activity.applicationContext, activity)
    listOf(ZettlabJVerificationModule(), ZettlabAlipayModule(), ZettlabJPushModule()).forEach {
      host.load(it)
    }
    // Registering before the open at 124 means the module observes onNotificationOpened, so that
    // open is emitted here instead of being queued.
    host.addListener("ZettlabJPush", "onNotificationOpened") { println("onNotificationOpened: $it") }

    // Idling the main looper first runs work the module posted there. await then waits up to five
    // seconds for a module that settles from its own thread. The printout is the rejection code
    // when there is one, else the resolved value.
    fun call(module: String, function: String, vararg args: Any?) {
      val promise = RecordingPromise()
      host.call(module, function, args.toList(), promise)
      shadowOf(Looper.getMainLooper()).idle()
      promise.await()
      println("$module.$function -> ${promise.code ?: promise.value}")
    }
    call("ZettlabJVerification", "preLogin", 5000)
    call("ZettlabAlipay", "pay", "app_id=2021000000000000&biz_content=%7B%7D")
    call("ZettlabJPush", "setPrivacyAuthorized", true)
    ZettlabJPushMessageReceiver().onNotifyMessageOpened(
        activity,
        NotificationMessage().apply { notificationExtras = """{"notification_id":"n-1","kind":"chat"}""" },
    )
    // As in ZettlabJPushTest, the opened event only reaches the listener after the main looper
    // idles.
    shadowOf(Looper.getMainLooper()).idle()

    // A share-image workspace as the app prepares it, with its job holding the lock.
    val files = activity.filesDir.canonicalFile
    val sourceId = UUID.randomUUID().toString()
    val source = File(files, "sources/$sourceId").apply { mkdirs() }
    // These three marker files in the source directory are what ShareOwnedImageOutputTest sets up
    // as a source that owns a workspace.
    listOf(".chat", ".image-workspace", ".host-owned").forEach { File(source, it).createNewFile() }
    val workspace = File(files, "image-workspaces/${UUID.randomUUID()}").apply { mkdirs() }
    // The proof must hold exactly this source's UUID string. A shorter or different 36-character
    // value is refused.
    File(workspace, ".prepared-image-v2").writeText(sourceId)
    // The exclusive lock is held for the whole write. Once the RandomAccessFile closes, the lock
    // is released and the workspace would be refused.
    RandomAccessFile(File(workspace, ".lock"), "rw").use { lock ->
      lock.channel.lock()
      val image =
          ShareOwnedImageOutput.write(files, File(workspace, "image.jpg").toURI().toString()) {
            // Writes 1024 zero bytes, so the printout reads image.jpg, 1024 bytes.
            it.write(ByteArray(1024))
          }
      println("ShareOwnedImageOutput.write -> ${image.name}, ${image.length()} bytes")
    }

    MockWebServer().use { server ->
      server.enqueue(MockResponse().setBody("ready"))
      val client =
          OkHttpClient.Builder().addInterceptor(TransientWebSocketSetupInterceptor.INSTANCE).build()
      val request =
          Request.Builder()
              .url(server.url("/socket"))
              .header(TransientWebSocketSetupInterceptor.HEADER, "1")
              .build()
      client.newCall(request).execute().use {
        println("TransientWebSocketSetupInterceptor -> ${it.code} ${it.body!!.string()}")
      }
    }
  }
}
