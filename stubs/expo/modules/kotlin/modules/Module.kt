// Stand-in for the Expo Modules runtime: the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}
