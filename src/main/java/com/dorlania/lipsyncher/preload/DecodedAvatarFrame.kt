/*
 * A decoded frame is either an android.media.Image, whose size comes from the image itself, or a
 * raw NV21 byte array with an explicit width and height.
 */
package com.dorlania.lipsyncher.preload

import android.media.Image

internal sealed interface DecodedAvatarFrame {
    val width: Int
    val height: Int

    class ImageFrame(
        val image: Image,
    ) : DecodedAvatarFrame {
        override val width: Int
            get() = image.width
        override val height: Int
            get() = image.height
    }

    class Nv21Frame(
        val nv21: ByteArray,
        override val width: Int,
        override val height: Int,
    ) : DecodedAvatarFrame
}
