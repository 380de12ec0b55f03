package app.hash

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Helper class for function observing
class FunctionObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(value: Any?) {
        function(value)
    }
    
    /**
     * Two adapters wrapping the same function instance compare equal, so they count as one
     * observer.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            this.functionDelegate == other.functionDelegate
        } else {
            false
        }
    }
    
    /**
     * Hashes the wrapped function, consistent with equals comparing functionDelegate.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
