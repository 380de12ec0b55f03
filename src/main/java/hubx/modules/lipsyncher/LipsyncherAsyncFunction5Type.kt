/*
 * Returns the KType of Expo's Promise whenever this function object is invoked.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LipsyncherAsyncFunction5Type : () -> KType {
  override fun invoke(): KType =
    typeOf<expo.modules.kotlin.Promise>()

}
