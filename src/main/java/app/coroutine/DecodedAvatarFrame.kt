/*
 * Carries one decoded bitmap together with its frame index and a recycle flag.
 */
package app.coroutine

import android.graphics.Bitmap

data class DecodedAvatarFrame(
    val frameIndex: Int,
    val bitmap: Bitmap,
    val shouldRecycle: Boolean
)
