/*
 * Loads audio identified by an Android Uri by asking the api's orchestrator to prepare it, then
 * reflects the returned Result in the api's state, progress text and error reports. A missing
 * orchestrator yields an IllegalStateException failure. Success sets AUDIO_LOADED, while a failed
 * Result or a thrown Exception reports the message and sets READY.
 */
package com.dorlania.lipsyncher

import android.net.Uri

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles audio loading from URI functionality
 */
class UriAudioLoader(
    private val uri: Uri,
    private val api: LipSyncAPI
) {

    /**
     * Loads and prepares audio from a URI for playback
     */
    suspend fun load(): Result<Boolean> {
        return try {
            LipsyncLogger.i("LipSyncAPI", "🎵 Loading audio from URI: $uri (Enhanced)")

            api.updateProgress("Loading audio from device...")

            val framework = api.orchestrator ?: run {
                val error = "Framework not initialized"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                return Result.failure(IllegalStateException(error))
            }

            // Use the framework's audio preparation
            val result = framework.prepareAudioFromUri(uri)

            if (result.isSuccess) {
                api.updateState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
                api.updateProgress("Audio loaded successfully from device")
                LipsyncLogger.i("LipSyncAPI", "✅ Audio loaded successfully from URI (Enhanced)")
                Result.success(true)
            } else {
                // The report combines a fixed prefix with the cause's message, so a cause with
                // message "x" is reported as "Failed to load audio from URI: x".
                val error = "Failed to load audio from URI: ${result.exceptionOrNull()?.message}"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                api.updateState(LipSyncAPI.LipSyncState.READY)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }

        } catch (e: Exception) {
            LipsyncLogger.e("LipSyncAPI", "❌ Audio loading from URI failed", e)
            api.reportError("Audio loading from URI failed: ${e.message}")
            api.updateState(LipSyncAPI.LipSyncState.READY)
            Result.failure(e)
        }
    }
}
