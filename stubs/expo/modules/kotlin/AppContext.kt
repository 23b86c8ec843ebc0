// Stand-in for the Expo Modules runtime (React Native's engine and bridge can't run here): the app
// context that the runtime hands a module, and where the module's events go.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, val onEvent: (name: String, body: Map<String, Any?>) -> Unit)
