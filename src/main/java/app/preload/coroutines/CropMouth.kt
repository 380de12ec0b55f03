/*
 * Crops one decoded avatar frame to its mouth rectangle, converts that region to a tensor and
 * stores it under the frame's index.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.AvatarPreloadCoordinator
import com.dorlania.lipsyncher.preload.DecodedAvatarFrame
import com.dorlania.lipsyncher.util.LipsyncLogger

internal suspend fun AvatarPreloadCoordinator.cropMouth(frameIndex: Int, frame: DecodedAvatarFrame) {
    val sourceRect = mouthSourceRect(frame)
    // Logs just once, on frame 0, and only when the crop differs from the full coded frame size.
    if (frameIndex == 0 && (sourceRect.width() != frame.width || sourceRect.height() != frame.height)) {
        LipsyncLogger.i(
            "AvatarPreloadCoordinator",
            "Using mouth decoder crop rect $sourceRect from coded frame ${frame.width}x${frame.height}",
        )
    }
    mouthInputStoreWriter.writeTensor(frameIndex, frameToTensor(frame, sourceRect))
}
