/*
 * Loads one avatar's video frames into the shared AvatarFrameBuffer singleton and reports the
 * outcome as a Result. initialize checks the ready flag without the lock for a quick return, then
 * checks again under AvatarFrameBuffer.mutex. It then reads metadata, sizes the frame array and
 * fills it. A failed or thrown load returns before ready is set to true.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.sync.withLock

/**
 * avatar frame buffer를 초기화하고 video에서 frame을 적재한다.
 */
class AvatarInitializer(
    private val context: Context,
    private val avatarName: String,
) {
    /**
     * Returns success(true) once frames for this avatar are present. A failure from metadata or
     * frame loading is returned unchanged, and a thrown Exception becomes a failure.
     */
    suspend fun initialize(): Result<Boolean> {
        if (AvatarFrameBuffer.ready) {
            if (AvatarFrameBuffer.avatarName == avatarName) {
                LipsyncLogger.d("AvatarFrameBuffer", "Frame buffer already initialized, skipping")
                return Result.success(true)
            }
            // Releases a buffer that is ready for another avatar. This unlocked check can race
            // with another caller.
            AvatarFrameBuffer.releaseForNewAvatar()
            LipsyncLogger.d("AvatarFrameBuffer", "Reloading avatar frames for $avatarName ")
        }

        AvatarFrameBuffer.mutex.withLock {
            // Checked again under the lock, because another caller may have finished loading while
            // this one waited; frames it loaded for a different avatar are released.
            if (AvatarFrameBuffer.ready) {
                if (AvatarFrameBuffer.avatarName == avatarName) return Result.success(true)
                AvatarFrameBuffer.releaseForNewAvatar()
            }

            // Name and video file name ("<avatarName>.mp4") are set under the lock, so a caller
            // waiting for it cannot rename the avatar that is loading.
            AvatarFrameBuffer.avatarName = avatarName
            AvatarFrameBuffer.videoFileName = "$avatarName.mp4"

            try {
                LipsyncLogger.i("AvatarFrameBuffer", "🚀 Starting batched avatar frame initialization")
                val startTime = System.currentTimeMillis()

                // Sets uniqueFrameCount, frameCount and frameRate, which the array sizing and logs
                // below depend on. It must therefore run before the arrays are allocated. On
                // failure, avatarName and videoFileName stay set to the new avatar.
                val metadataResult = AvatarFrameBuffer.prepareMetadataLocked(context, avatarName)
                if (metadataResult.isFailure) return metadataResult

                LipsyncLogger.i(
                    "AvatarFrameBuffer",
                    "📊 Video analysis: ${AvatarFrameBuffer.uniqueFrameCount} unique frames (${AvatarFrameBuffer.frameCount} looped) @ ${AvatarFrameBuffer.frameRate} fps",
                )

                LipsyncLogger.i(
                    "AvatarFrameBuffer",
                    "🎯 Using batched frame extraction for ${AvatarFrameBuffer.uniqueFrameCount} unique frames...",
                )

                // Reads the flag once, so the array allocated here and the jpegMode set after
                // loading agree within this call.
                val isJpegMode = LipSyncConfigManager.isJpegCompressionEnabled
                if (isJpegMode) {
                    // Allocates only the active mode's array, for example 120 null slots for 120
                    // unique frames.
                    AvatarFrameBuffer.jpegFrames = Array(AvatarFrameBuffer.uniqueFrameCount) { null }
                    LipsyncLogger.i("AvatarFrameBuffer", "📦 JPEG mode: frames will be compressed during loading")
                } else {
                    AvatarFrameBuffer.frames = arrayOfNulls(AvatarFrameBuffer.uniqueFrameCount)
                }

                val loadResult = AvatarFrameBuffer.loadFramesUltraFast(context)
                if (loadResult.isFailure) return loadResult

                // Sets jpegMode only after loading succeeds, and only to true; this method never
                // sets it to false.
                if (isJpegMode) {
                    AvatarFrameBuffer.jpegMode = true
                }

                val totalTime = System.currentTimeMillis() - startTime
                // Counts non-null slots, so the result can be below uniqueFrameCount when some
                // frames were not filled.
                val loadedFrames = if (AvatarFrameBuffer.jpegMode) {
                    AvatarFrameBuffer.jpegFrames.count { it != null }
                } else {
                    AvatarFrameBuffer.frames.count { it != null }
                }

                AvatarFrameBuffer.ready = true

                LipsyncLogger.i("AvatarFrameBuffer", "🎉 ULTRA FAST loading completed!")
                LipsyncLogger.i(
                    "AvatarFrameBuffer",
                    "📈 Performance: $loadedFrames/${AvatarFrameBuffer.uniqueFrameCount} frames in ${totalTime}ms",
                )
                // coerceAtLeast(1) avoids dividing by zero for loads under a millisecond; for
                // example, 120 frames in 400 ms logs 300 frames/second.
                LipsyncLogger.i(
                    "AvatarFrameBuffer",
                    "⚡ Speed: ${loadedFrames * 1000 / totalTime.coerceAtLeast(1)} frames/second",
                )
                // The estimate is the measured time multiplied by three, not a measurement.
                LipsyncLogger.i(
                    "AvatarFrameBuffer",
                    "🆚 Estimated getFrameAtTime() would take: ~${totalTime * 3}ms (3x slower)",
                )

                return Result.success(true)
            } catch (e: Exception) {
                // CancellationException is an Exception, so cancellation is also turned into a
                // failure Result here.
                LipsyncLogger.e("AvatarFrameBuffer", "💥 Error during ultra fast initialization", e)
                return Result.failure(e)
            }
        }
    }
}
