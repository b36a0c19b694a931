// Stands in for expo-modules-core (not served in a form Maven can build): the base class of a
// module. The host sets appContext before it reads the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)

    abstract fun definition(): ModuleDefinitionData
}
