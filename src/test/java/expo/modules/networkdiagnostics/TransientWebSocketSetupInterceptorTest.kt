/*
 * Tests TransientWebSocketSetupInterceptor against a local MockWebServer. A request whose HEADER
 * is "1" reaches the server without that header while other headers stay. A request without HEADER
 * passes unchanged, and any other value fails before sending. The deadline tests give the
 * interceptor their own executor, so a held response fails quickly and a timely one is left alone.
 */
package expo.modules.networkdiagnostics

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class TransientWebSocketSetupInterceptorTest {
  @get:Rule val server = MockWebServer()

  /**
   * Read on each schedule call, so a test can change it before making its call. The default of 300
   * ms is well under the 2 s delay used below.
   */
  private var deadlineMs = 300L

  /** Runs every deadline after deadlineMs instead of 15 s. */
  private val soon =
      object : ScheduledThreadPoolExecutor(1) {
        // Only this overload is overridden, and it ignores the given delay. The empty task at 427
        // therefore waits deadlineMs too.
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
            super.schedule(command, deadlineMs, TimeUnit.MILLISECONDS)
      }

  @After
  fun stop() {
    // Cancels any deadline still pending, so no task outlives its test.
    soon.shutdownNow()
  }

  private fun client(interceptor: Interceptor = TransientWebSocketSetupInterceptor.INSTANCE) =
      OkHttpClient.Builder().addInterceptor(interceptor).build()

  private fun request(policy: String?) =
      Request.Builder()
          .url(server.url("/socket"))
          .header("X-Other", "kept")
          .apply { if (policy != null) header(TransientWebSocketSetupInterceptor.HEADER, policy) }
          .build()

  @Test
  fun aMarkedRequestReachesTheServerWithoutTheHeader() {
    server.enqueue(MockResponse().setBody("ok"))
    client().newCall(request("1")).execute().use { assertEquals("ok", it.body!!.string()) }
    val received = server.takeRequest()
    assertNull(received.getHeader(TransientWebSocketSetupInterceptor.HEADER))
    assertEquals("kept", received.getHeader("X-Other"))
  }

  @Test
  fun anUnmarkedRequestPassesUnchanged() {
    server.enqueue(MockResponse().setBody("ok"))
    client().newCall(request(null)).execute().use { assertEquals("ok", it.body!!.string()) }
    assertEquals("kept", server.takeRequest().getHeader("X-Other"))
  }

  @Test
  fun anyOtherPolicyFailsBeforeSending() {
    assertThrows(IOException::class.java) { client().newCall(request("2")).execute() }
    // No request reached the server, which shows the failure happened before sending.
    assertEquals(0, server.requestCount)
  }

  @Test
  fun aHeldResponseFailsAtTheDeadline() {
    // The headers are held 2 s, past the 300 ms deadline.
    server.enqueue(MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS))
    val call = client(TransientWebSocketSetupInterceptor(soon)).newCall(request("1"))
    val error = assertThrows(IOException::class.java) { call.execute() }
    // Either outcome counts as the deadline firing: the read times out, or the call is cancelled.
    assertTrue(error is SocketTimeoutException || call.isCanceled())
  }

  @Test
  fun aResponseInTimeIsNotCancelledLater() {
    // 1500 ms leaves the immediate response time to arrive well before the deadline.
    deadlineMs = 1500
    server.enqueue(MockResponse().setBody("ok"))
    val call = client(TransientWebSocketSetupInterceptor(soon)).newCall(request("1"))
    call.execute().use { response ->
      // Queued behind the deadline, so it runs once the deadline would have fired.
      soon.schedule({}, 0, TimeUnit.MILLISECONDS).get()
      // On the single executor thread, the earlier-queued deadline task has already had its turn
      // by the time get() returns, so a completed call must not be cancelled.
      assertFalse(call.isCanceled())
      assertEquals("ok", response.body!!.string())
    }
  }
}
