/*
 * Acts as a function returning the KType for non-null String.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LoadAudioPathArgKType : () -> KType {
  override fun invoke(): KType =
    typeOf<kotlin.String>()

}
