/*
 * Passes context and avatar id to AvatarFrameBuffer.prepareMetadataLocked without taking
 * AvatarFrameBuffer.mutex itself.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer

class PrepareMetadataLockedContinuation {
    suspend fun resume(context: Context, avatarId: String): Result<Boolean> = AvatarFrameBuffer.prepareMetadataLocked(context, avatarId)
}
