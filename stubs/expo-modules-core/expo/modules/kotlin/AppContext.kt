// Stands in for expo-modules-core (not served in a form Maven can build): the app context that the
// Expo runtime hands to each module. The host gives the React context and receives the events.
package expo.modules.kotlin

import android.content.Context

class AppContext(
    val reactContext: Context?,
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }
)
