// Stand-in for the Expo runtime (expo-modules-core), which hosts the module and can't run here:
// a view's event property; invoking it hands the event, named after the property, to the host.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
    operator fun invoke(arg: T)
}

class ViewEventDelegate<T> {
    operator fun getValue(thisRef: View, property: KProperty<*>): ViewEventCallback<T> =
        ViewEventCallback { arg ->
            (thisRef as? ExpoView)?.appContext?.eventListener?.invoke(property.name, arg as Map<String, Any?>)
        }
}

fun View.EventDispatcher(): ViewEventDelegate<Map<String, Any>> = ViewEventDelegate()
