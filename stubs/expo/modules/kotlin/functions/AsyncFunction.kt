// Stand-in for the Expo module runtime (not served here): one function that JavaScript can call.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise

class AsyncFunction(val body: (List<Any?>, Promise) -> Unit) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunction {
    this.queue = queue
    return this
  }
}
