/*
 * Makes AvatarFrameBuffer hold metadata for the target avatar. If the buffer is ready with the
 * same avatar name, it returns success at once; if a different avatar is loaded, that one is
 * released first. Metadata is then prepared while holding AvatarFrameBuffer.mutex.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import kotlinx.coroutines.sync.withLock

class PrepareAvatarAction(private val appContext: Context, private val targetAvatarId: String) {
    suspend fun invoke(): Result<Boolean> {
        if (AvatarFrameBuffer.ready) {
            val currentAvatarId = AvatarFrameBuffer.avatarName
            return if (currentAvatarId == targetAvatarId) {
                Result.success(true)
            } else {
                // The release runs before the mutex is taken, so it happens outside the lock.
                AvatarFrameBuffer.releaseForNewAvatar()
                return AvatarFrameBuffer.mutex.withLock {
                    AvatarFrameBuffer.prepareMetadataLocked(appContext, targetAvatarId)
                }
            }
        }
        return AvatarFrameBuffer.mutex.withLock {
            AvatarFrameBuffer.prepareMetadataLocked(appContext, targetAvatarId)
        }
    }
}
