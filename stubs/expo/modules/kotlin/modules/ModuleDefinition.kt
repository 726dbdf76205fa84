// Stand-in for the Expo module runtime (not served here): what a module offers JavaScript, as its
// definition block declares it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunction
import kotlin.reflect.typeOf

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, AsyncFunction>()
  var onCreate: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set
  val onStartObserving = mutableMapOf<String, () -> Unit>()
  val onStopObserving = mutableMapOf<String, () -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** Runs when the first JavaScript listener of the event comes. */
  fun OnStartObserving(event: String, body: () -> Unit) {
    onStartObserving[event] = body
  }

  /** Runs when the last JavaScript listener of the event goes. */
  fun OnStopObserving(event: String, body: () -> Unit) {
    onStopObserving[event] = body
  }

  fun <R> AsyncFunction(name: String, body: () -> R) =
      add(name, AsyncFunction { _, promise -> settle(promise) { body() } })

  // The forms with parameters are member extensions, so that a lambda with no declared parameter
  // takes the member form above.

  /** A last parameter of type Promise is the body's to settle; else the returned value resolves. */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, R> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0) -> R) =
      add(
          name,
          AsyncFunction { args, promise ->
            if (isPromise(typeOf<P0>().classifier)) settle(promise, true) { body(promise as P0) }
            else settle(promise) { body(args[0] as P0) }
          },
      )

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, R> ModuleDefinition.AsyncFunction(
      name: String,
      crossinline body: (P0, P1) -> R,
  ) =
      add(
          name,
          AsyncFunction { args, promise ->
            if (isPromise(typeOf<P1>().classifier)) {
              settle(promise, true) { body(args[0] as P0, promise as P1) }
            } else {
              settle(promise) { body(args[0] as P0, args[1] as P1) }
            }
          },
      )

  fun add(name: String, function: AsyncFunction): AsyncFunction {
    functions[name] = function
    return function
  }

  fun isPromise(classifier: Any?) = classifier == Promise::class

  /** Resolves with the body's value, Unit as null, unless the body settles the promise itself. */
  fun settle(promise: Promise, settlesItself: Boolean = false, body: () -> Any?) {
    val value =
        try {
          body()
        } catch (error: Throwable) {
          promise.reject("ERR_FUNCTION_CALL", error.message, error)
          return
        }
    if (!settlesItself) promise.resolve(if (value == Unit) null else value)
  }
}
