/*
 * Invoking this object returns the KType of String?, so the nullable marker is kept in the type.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IdleVideoPathArgKType : () -> KType {
  override fun invoke(): KType =
    typeOf<kotlin.String?>()

}
