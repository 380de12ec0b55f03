package hubx.modules.lipsyncher

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the reflected Promise type for an async function's argument list
internal object PromiseKType : () -> KType {
  override fun invoke(): KType {
    // typeOf builds the type on each invoke; nothing is cached here.
    return typeOf<Promise>()
  }
}
