/*
 * Loads audio from a URI through the native API and reports progress through callbacks. The
 * "Loading audio..." update goes out before the load. Success sets AUDIO_LOADED; a failed Result
 * or thrown exception logs, calls onError and returns a failure, and the state is left as it was.
 */
package hubx.modules.lipsyncher

import android.net.Uri
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Load audio from a file:// or content:// URI
 */
internal suspend fun LipSyncAPI.loadAudioFromUriWork(audioUri: Uri): Result<Boolean> {
    try {
        LipsyncLogger.i("LipSyncAPI", "🎵 Loading audio from URI: $audioUri")
        callOnInfoUpdate("Loading audio...")

        val result = nativeAPI.loadAudioFromUri(audioUri)
        if (result.isSuccess) {
            setState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
            callOnInfoUpdate("Audio loaded successfully")
            LipsyncLogger.i("LipSyncAPI", "✅ Audio loaded successfully from URI")
            return Result.success(true)
        } else {
            val error = "Failed to load audio from URI: ${result.exceptionOrNull()?.message}"
            LipsyncLogger.e("LipSyncAPI", error)
            callOnError(error)
            // The native exception is kept when present, so callers see its type.
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncAPI", "❌ Audio loading from URI failed", e)
        callOnError("Audio loading from URI failed: ${e.message}")
        return Result.failure(e)
    }
}
