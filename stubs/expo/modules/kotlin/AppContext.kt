// Stand-in for the Expo runtime (expo-modules-core), which hosts the module and can't run here:
// the host's context. The host sets eventListener to receive every event the module sends.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
    @Volatile
    var eventListener: ((String, Map<String, Any?>) -> Unit)? = null
}
