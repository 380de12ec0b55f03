/*
 * Acts as a function that gives the reflected KType for Int.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PrebufferChunksArgKType : () -> KType {
  override fun invoke(): KType =
    typeOf<kotlin.Int>()

}
