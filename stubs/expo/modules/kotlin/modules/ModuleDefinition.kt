// Stand-in for the Expo Modules runtime: a module's name, events and functions, which JavaScript calls by
// name with a list of arguments.
package expo.modules.kotlin.modules

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(build: ModuleDefinition.() -> Unit) {
    var name = ""
    val events = mutableListOf<String>()
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    init {
        build()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <R, P0> Function(name: String, body: (P0) -> R) {
        // The cast is unchecked, so a wrong type fails only where it is used, unlike Expo's
        // argument converters.
        functions[name] = { args -> body(args[0] as P0) }
    }

    fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }
}
