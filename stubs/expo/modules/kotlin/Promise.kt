// Stand-in for the Expo runtime (expo-modules-core), which hosts the module and can't run here:
// the promise that settles a JS call of an async function.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
