// Stand-in for the Expo Modules runtime, the host's side: creates the module that expo-module.config.json
// names, calls its functions by name as the app's JavaScript would, and hands its events to a listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import java.io.File

class ModuleHost(config: File, reactContext: Context?, onEvent: (name: String, body: Map<String, Any?>) -> Unit) {
    val module = (Class.forName(JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").getString(0))
        .getDeclaredConstructor().newInstance() as Module).apply { appContext = AppContext(reactContext, onEvent) }
    val definition = module.definition()

    /**
     * Arguments are passed through unconverted and their count is not checked, unlike Expo, which
     * validates and converts them.
     */
    fun call(function: String, vararg args: Any?): Any? = definition.functions.getValue(function)(args.toList())
}
