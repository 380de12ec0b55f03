/*
 * Adapts buffer.decodeJpegFrame into a plain (Int) -> Bitmap? function value, passing the index
 * unchanged.
 */
package app.frame

import android.graphics.Bitmap
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer

class DecodeJpegFrameReference(private val buffer: AvatarFrameBuffer) : (Int) -> Bitmap? {
    override fun invoke(index: Int): Bitmap? = buffer.decodeJpegFrame(index)
}
