/*
 * Invoking this function object returns the KType for Boolean, without nullability.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ExpectsMoreChunksArgKType : () -> KType {
  override fun invoke(): KType =
    typeOf<kotlin.Boolean>()

}
