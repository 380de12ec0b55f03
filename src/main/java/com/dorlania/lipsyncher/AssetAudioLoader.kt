/*
 * Loads one audio file through the API's orchestrator and copies the outcome into the API's
 * status, state and error fields, returning a Result instead of throwing. run needs initialization
 * to have created the orchestrator first.
 */
package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Helper for audio loading logic
 */
class AssetAudioLoader(
    private val api: LipSyncAPI,
    private val audioPath: String
) {
    suspend fun run(): Result<Boolean> {
        return try {
            LipsyncLogger.i("LipSyncAPI", "🎵 Loading audio: $audioPath (Enhanced)")

            val orchestrator = api.orchestrator
            // A null orchestrator means initialization has not finished, so the call fails before
            // any status or state change.
            if (orchestrator == null) {
                val error = "Framework not initialized"
                LipsyncLogger.e("LipSyncAPI", error)
                api.setError(error)
                return Result.failure(IllegalStateException(error))
            }

            api.setStatus("Loading audio...")

            val audioResult = orchestrator.prepareAudio(audioPath)
            if (audioResult.isSuccess) {
                // State becomes AUDIO_LOADED only on success; on failure the state is left as it
                // was and only the error text is set.
                api.setState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
                api.setStatus("Audio loaded successfully")
                LipsyncLogger.i("LipSyncAPI", "✅ Audio loaded successfully (Enhanced)")
                Result.success(true)
            } else {
                val error = audioResult.exceptionOrNull()
                val errorMsg = "Failed to load audio: ${error?.message}"
                LipsyncLogger.e("LipSyncAPI", errorMsg)
                api.setError(errorMsg)
                // Keeps the original exception when there is one, otherwise wraps the message, so
                // the failed Result always carries a Throwable.
                Result.failure(error ?: Exception(errorMsg))
            }

        } catch (e: Exception) {
            // Exceptions thrown by prepareAudio or the API setters land here and become a failed
            // Result.
            LipsyncLogger.e("LipSyncAPI", "❌ Audio loading failed", e)
            api.setError("Audio loading failed: ${e.message}")
            Result.failure(e)
        }
    }
}
