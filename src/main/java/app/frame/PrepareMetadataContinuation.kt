/*
 * Passes context and avatar id to AvatarFrameBuffer.prepareMetadata and returns its Result
 * unchanged.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer

class PrepareMetadataContinuation {
    suspend fun resume(context: Context, avatarId: String): Result<Boolean> = AvatarFrameBuffer.prepareMetadata(context, avatarId)
}
