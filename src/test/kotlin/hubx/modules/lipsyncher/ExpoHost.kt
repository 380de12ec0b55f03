package hubx.modules.lipsyncher

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Expo host's part under Robolectric: creates the module and its view as Expo does, calls the
 * module's functions by name with JS arguments, and runs the main looper until each promise settles.
 */
class ExpoHost(private val context: Context, private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    /** How a promise settled: resolved with a value, or rejected with a code and message. */
    data class Outcome(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
        override fun toString() = if (resolved) "resolved($value)" else "rejected($code: $message)"
    }

    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    val appContext = AppContext(context).apply {
        eventListener = { name, body -> events += name to body; onEvent(name, body) }
    }
    val module = HubxLipsyncherModule().also { it.appContext = appContext }
    private val definition get() = module.definitionData

    fun createView(): HubxLipsyncherView = definition.view!!.createView(context, appContext) as HubxLipsyncherView

    /** Calls a sync function as JS does. */
    fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name).call(*args)

    /** Calls an async function and runs the main looper until its promise settles. */
    fun callAsync(name: String, vararg args: Any?, timeoutMs: Long = 120_000): Outcome {
        var outcome: Outcome? = null
        definition.asyncFunctions.getValue(name).call(args, object : Promise {
            override fun resolve(value: Any?) { outcome = Outcome(true, value) }
            override fun reject(code: String, message: String?, cause: Throwable?) { outcome = Outcome(false, null, code, message) }
        })
        runUntil(timeoutMs) { outcome != null }
        return outcome ?: error("$name did not settle within $timeoutMs ms")
    }

    /** Runs the main looper, with the clock following real time, until the condition holds or the time is up. */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        looper.idle()
        return true
    }

    /** The state of the last onStateChanged event. */
    fun lastState(): String? = events.lastOrNull { it.first == "onStateChanged" }?.second?.get("state") as String?

    fun hasEvent(name: String, body: Map<String, Any?>? = null) = events.any { it.first == name && (body == null || it.second == body) }
}
