// Stand-in for the Expo module runtime (not served here): the base of every module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  /** Hands the body to every JavaScript listener of the event. */
  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.deliver(this, name, body)
  }
}
