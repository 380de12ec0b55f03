/*
 * Compresses an NV21 frame to JPEG and stores it by frame index, then releases a semaphore permit
 * the caller must already hold.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.AvatarPreloadCoordinator
import kotlinx.coroutines.sync.Semaphore

internal suspend fun writeJpeg(
    coordinator: AvatarPreloadCoordinator,
    nv21: ByteArray,
    width: Int,
    height: Int,
    quality: Int,
    frameIndex: Int,
    semaphore: Semaphore
) {
    try {
        val jpegBytes = coordinator.yuvFrameHelper.compressNv21ToJpeg(
            nv21, width, height, quality
        )
        coordinator.frameStoreWriter.writeJpegFrame(frameIndex, jpegBytes)
    } finally {
        // Released in finally so the permit is returned even when compression or writing throws.
        semaphore.release()
    }
}
