/*
 * Initializes the Wav2Lip HD manager for an avatar with the API's pre- and post-processors,
 * returning a Result rather than throwing. Initialization runs on every call, and the later checks
 * only choose which success message is logged.
 */
package app.hash

import android.content.Context

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import com.dorlania.lipsyncher.util.LipsyncLogger

internal suspend fun ensureModels(api: LipSyncAPI, context: Context, avatarDescriptor: String): Result<Boolean> {
    return try {
        api.reportProgress("Verifying models...")

        api.reportProgress("Initializing Wav2Lip model with $avatarDescriptor...")
        val initResult = Wav2LipHDManager.initialize(
            context,
            avatarDescriptor,
            api.preProcessor!!,
            api.postProcessor!!
        )

        if (initResult.isFailure) {
            LipsyncLogger.e("LipSyncAPI", "❌ Failed to initialize Wav2LipManager", initResult.exceptionOrNull())
            // If the failed Result carries no exception, a generic one is substituted.
            return Result.failure(
                initResult.exceptionOrNull() ?: Exception("Wav2LipManager init failed")
            )
        }

        // For example, with the input buffer initialized and a descriptor that differs from the
        // current one, the different-avatar message is logged; the return is success in every
        // branch.
        if (!Wav2LipInputBuffer.isInitialized) {
            LipsyncLogger.i("LipSyncAPI", "✅ Wav2LipManager initialized successfully")
        } else {
            if (avatarDescriptor != api.currentAvatarDescriptor) {
                LipsyncLogger.i(
                    "LipSyncAPI",
                    "✅ Wav2LipManager initialized successfully with different avatar: $avatarDescriptor"
                )
            } else {
                LipsyncLogger.d("LipSyncAPI", "✅ Wav2LipManager already initialized")
            }
        }

        Result.success(true)
    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncAPI", "❌ Error ensuring models initialization", e)
        Result.failure(e)
    }
}
