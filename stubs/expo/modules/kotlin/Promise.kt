// Stand-in for the Expo module runtime (not served here): the answer to one JavaScript call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
