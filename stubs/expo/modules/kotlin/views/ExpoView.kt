// Stand-in for the Expo runtime (expo-modules-core), which hosts the module and can't run here:
// the base of a native view, and the view's definition that creates it for the host.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

class ViewDefinition<T : View>(private val viewClass: KClass<T>, val events: List<String>) {
    fun createView(context: Context, appContext: AppContext): T =
        viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(context, appContext)
}

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
    private val events = mutableListOf<String>()

    fun Events(vararg callbacks: String) {
        events.addAll(callbacks)
    }

    fun build() = ViewDefinition(viewClass, events.toList())
}
