package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** Plays JavaScript's side of one call: keeps how the module settled it. */
class RecordingPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var settlements = 0
  /** The thread that settled the promise. */
  @Volatile var thread: Thread? = null

  val settled get() = settlements > 0

  override fun resolve(value: Any?) {
    this.value = value
    thread = Thread.currentThread()
    settlements++
    latch.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    thread = Thread.currentThread()
    settlements++
    latch.countDown()
  }

  /** Waits for a module that answers from its own thread. */
  fun await(): RecordingPromise {
    assertTrue("promise not settled in time", latch.await(5, TimeUnit.SECONDS))
    return this
  }
}
