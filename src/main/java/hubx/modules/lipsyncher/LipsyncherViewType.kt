/*
 * Invoking this object returns the KType of HubxLipsyncherView, the Expo view that holds the
 * ImageView.
 */
package hubx.modules.lipsyncher

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LipsyncherViewType : () -> KType {
  override fun invoke(): KType =
    typeOf<hubx.modules.lipsyncher.HubxLipsyncherView>()

}
