// Stand-in for the Expo module runtime (not served here): the app's context as modules see it, and
// the host's part that loads modules, calls their functions for JavaScript and delivers their
// events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(var reactContext: Context?, var currentActivity: Activity? = null) {
  private val modules = mutableMapOf<String, Pair<Module, ModuleDefinition>>()
  private val listeners = mutableMapOf<Pair<String, String>, MutableList<(Map<String, Any?>?) -> Unit>>()

  /** Loads a module as the app starts: reads its definition and runs OnCreate. Returns its name. */
  fun load(module: Module): String {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.onCreate?.invoke()
    return definition.name
  }

  /** Calls a function as JavaScript does, on the queue that the function asks for. */
  fun call(moduleName: String, function: String, args: List<Any?>, promise: Promise) {
    val asyncFunction = modules.getValue(moduleName).second.functions.getValue(function)
    val run = Runnable { asyncFunction.body(args, promise) }
    if (asyncFunction.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
  }

  fun addListener(moduleName: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val eventListeners = listeners.getOrPut(moduleName to event) { mutableListOf() }
    eventListeners += listener
    if (eventListeners.size == 1) modules.getValue(moduleName).second.onStartObserving[event]?.invoke()
  }

  fun removeListener(moduleName: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val eventListeners = listeners[moduleName to event] ?: return
    if (eventListeners.remove(listener) && eventListeners.isEmpty()) {
      modules.getValue(moduleName).second.onStopObserving[event]?.invoke()
    }
  }

  fun deliver(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.firstOrNull { it.value.first === module }?.key ?: return
    listeners[name to event]?.toList()?.forEach { it(body) }
  }

  /**
   * Tears the modules down as the app does: OnDestroy runs for each and listeners go. A late call
   * still reaches a module, as one already on its way would.
   */
  fun destroy() {
    modules.values.forEach { it.second.onDestroy?.invoke() }
    listeners.clear()
  }
}
