/*
 * Checks that avatar frames and Wav2Lip input buffers are loaded for the requested avatar and, if
 * not, runs a preload through a coordinator built from the API's factory, reporting progress along
 * the way. Every outcome, including thrown exceptions, comes back as a Result.
 */
package app.hash

import android.content.Context

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.util.LipsyncLogger

internal suspend fun ensureBuffers(api: LipSyncAPI, context: Context, avatarDescriptor: String): Result<Boolean> {
    return try {
        api.reportProgress("Verifying buffers...")
        // Both flags also require the descriptor to match the current one, so switching avatars
        // forces a reload even when the buffers already exist.
        val isAvatarInitialized = AvatarFrameBuffer.isInitialized() && 
            avatarDescriptor == api.currentAvatarDescriptor
        val isBufferInitialized = Wav2LipInputBuffer.isInitialized && 
            avatarDescriptor == api.currentAvatarDescriptor

        if (!isAvatarInitialized || !isBufferInitialized) {
            api.reportProgress("Loading avatar video...")
            val preloadResult = api.preloadCoordinatorFactory.create(
                context,
                avatarDescriptor,
                api.preProcessor!!
            ).preload().getOrElse {
                LipsyncLogger.e("LipSyncAPI", "Optimized preload failed", it)
                // This return inside getOrElse exits ensureBuffers itself with the preload's
                // failure.
                return Result.failure(it)
            }

            LipsyncLogger.i(
                "LipSyncAPI",
                "✅ Optimized preload completed: frames=${preloadResult.decodedFrames}, mode=${preloadResult.preloadMode}, decoder=${preloadResult.decoderName}, elapsedMs=${preloadResult.elapsedMs}"
            )
            api.reportProgress("Optimized preload completed")
            Result.success(true)
        } else {
            LipsyncLogger.d("LipSyncAPI", "✅ AvatarFrameBuffer and Wav2LipInputBuffer already initialized")
            api.reportProgress("All buffers ready")
            Result.success(true)
        }
    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncAPI", "❌ Error ensuring buffers initialization", e)
        Result.failure(e)
    }
}
