// Stand-in for the Expo runtime (expo-modules-core), which hosts the module and can't run here:
// the module base class and its definition DSL. The definition keeps each function by name so
// the host can call it with JS arguments; a sent event must have been declared in Events.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
    lateinit var appContext: AppContext

    val definitionData: ModuleDefinitionData by lazy { definition() }

    fun sendEvent(name: String, body: Map<String, Any?>) {
        require(name in definitionData.events) { "Unsupported event: $name." }
        appContext.eventListener?.invoke(name, body)
    }

    abstract fun definition(): ModuleDefinitionData
}

inline fun Module.ModuleDefinition(crossinline block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply { block() }.build()

class SyncFunctionComponent(val name: String, private val body: (Array<out Any?>) -> Any?) {
    fun call(vararg args: Any?): Any? = body(args)
}

class AsyncFunctionComponent(
    val name: String,
    val argsCount: Int,
    private val body: (Array<out Any?>, Promise) -> Unit
) {
    fun call(args: Array<out Any?>, promise: Promise) {
        require(args.size == argsCount) { "$name takes $argsCount arguments, got ${args.size}" }
        body(args, promise)
    }
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, SyncFunctionComponent>,
    val asyncFunctions: Map<String, AsyncFunctionComponent>,
    val view: ViewDefinition<*>?
)

/** Converts a JS argument (numbers arrive as Double) to the declared parameter type. */
fun convertArgument(value: Any?, type: KClass<*>?): Any? = when {
    /**
     * Only numbers are converted in this stub, while Expo also converts JS values into the other
     * declared parameter types, such as lists, maps and records.
     */
    value !is Number -> value
    type == Int::class -> value.toInt()
    type == Long::class -> value.toLong()
    type == Float::class -> value.toFloat()
    type == Double::class -> value.toDouble()
    else -> value
}

class ModuleDefinitionBuilder {
    var name: String? = null
    val events = mutableListOf<String>()
    val functions = LinkedHashMap<String, SyncFunctionComponent>()
    val asyncFunctions = LinkedHashMap<String, AsyncFunctionComponent>()
    var view: ViewDefinition<*>? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg events: String) {
        this.events.addAll(events)
    }

    inline fun <reified T> arg(args: Array<out Any?>, i: Int): T =
        convertArgument(args[i], typeOf<T>().classifier as? KClass<*>) as T

    /**
     * This stub only declares sync functions with no parameters, whereas Expo's Function also
     * accepts bodies with typed parameters.
     */
    inline fun <reified R> Function(name: String, crossinline body: () -> R) {
        functions[name] = SyncFunctionComponent(name) { body() }
    }

    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (p0: P0) -> R) {
        asyncFunctions[name] = if (P0::class.java == Promise::class.java) {
            AsyncFunctionComponent(name, 0) { _, promise -> body(promise as P0) }
        } else {
            AsyncFunctionComponent(name, 1) { args, promise -> promise.resolve(body(arg(args, 0))) }
        }
    }

    @JvmName("AsyncFunctionWithPromise")
    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> R) {
        asyncFunctions[name] = AsyncFunctionComponent(name, 1) { a, p -> body(arg(a, 0), p) }
    }

    @JvmName("AsyncFunctionWithPromise")
    inline fun <reified R, reified P0, reified P1> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, Promise) -> R
    ) {
        asyncFunctions[name] = AsyncFunctionComponent(name, 2) { a, p -> body(arg(a, 0), arg(a, 1), p) }
    }

    @JvmName("AsyncFunctionWithPromise")
    inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, Promise) -> R
    ) {
        asyncFunctions[name] = AsyncFunctionComponent(name, 3) { a, p ->
            body(arg(a, 0), arg(a, 1), arg(a, 2), p)
        }
    }

    @JvmName("AsyncFunctionWithPromise")
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, Promise) -> R
    ) {
        asyncFunctions[name] = AsyncFunctionComponent(name, 4) { a, p ->
            body(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), p)
        }
    }

    /**
     * This stub's view definition keeps only the view class and its Events, while Expo's View
     * definition also declares props.
     */
    inline fun <reified T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinitionBuilder(viewClass).apply(body).build()
    }

    fun build() = ModuleDefinitionData(
        requireNotNull(name) { "Module has no Name" }, events.toList(), functions, asyncFunctions, view
    )
}
