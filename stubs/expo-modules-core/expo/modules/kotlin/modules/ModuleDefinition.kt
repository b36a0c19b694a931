// Stands in for expo-modules-core (not served in a form Maven can build): the ModuleDefinition
// builder. It records the name, events, functions and hooks, so a host can call a function by
// name with the arguments JS would pass (an async function's promise last).
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
    var name: String = ""
    val events = ArrayList<String>()
    val functions = HashMap<String, (List<Any?>) -> Any?>()
    var onStartObserving: () -> Unit = {}
    var onStopObserving: () -> Unit = {}
    var onDestroy: () -> Unit = {}

    fun call(function: String, vararg args: Any?): Any? =
        (functions[function] ?: throw NoSuchElementException("No function $function")).invoke(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    val data = ModuleDefinitionData()

    fun Name(name: String) {
        data.name = name
    }

    fun Events(vararg names: String) {
        data.events.addAll(names)
    }

    fun <R> Function(name: String, body: () -> R) {
        data.functions[name] = { body() }
    }

    fun <P0, R> Function(name: String, body: (P0) -> R) {
        data.functions[name] = { args -> body(args[0] as P0) }
    }

    fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
        data.functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as Promise) }
    }

    fun <P0, P1, P2, P3, P4, P5, P6> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5, P6, Promise) -> Unit) {
        data.functions[name] = { args ->
            body(
                args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6,
                args[7] as Promise
            )
        }
    }

    fun OnStartObserving(body: () -> Unit) {
        data.onStartObserving = body
    }

    fun OnStopObserving(body: () -> Unit) {
        data.onStopObserving = body
    }

    fun OnDestroy(body: () -> Unit) {
        data.onDestroy = body
    }
}
