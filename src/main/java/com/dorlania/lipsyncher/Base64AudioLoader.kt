/*
 * Loads base64-encoded PCM16 audio by passing the data and its sample rate, channel count and
 * sample width to the api's orchestrator. It then reflects the returned Result in the api's state,
 * progress text and error reports. Progress is posted first, and the orchestrator must be
 * non-null. Success moves the state to AUDIO_LOADED. A failed Result or any thrown Exception
 * reports the error, moves the state to READY and returns a failure carrying the underlying
 * exception.
 */
package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles base64 PCM16 audio loading functionality
 */
class Base64AudioLoader(
    private val base64Data: String,
    private val sampleRate: Int,
    private val channels: Int,
    private val api: LipSyncAPI,
    private val sampleWidth: Int
) {

    /**
     * Loads and prepares base64 PCM16 audio for playback
     */
    suspend fun load(): Result<Boolean> {
        return try {
            LipsyncLogger.i("LipSyncAPI", "🎵 Loading audio from Base64 PCM16 data (Enhanced)")
            LipsyncLogger.i("LipSyncAPI", "Base64 length: ${base64Data.length}, Sample rate: ${sampleRate}Hz, Channels: $channels")

            api.updateProgress("Processing base64 PCM16 audio...")

            val framework = api.orchestrator ?: run {
                val error = "Framework not initialized"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                // This return exits load itself, not just the run block, so a missing orchestrator
                // reports the error but leaves the state as it was instead of resetting it to
                // READY.
                return Result.failure(IllegalStateException(error))
            }

            // Use the framework to process base64 PCM16
            val result = framework.prepareAudioFromBase64PCM16(base64Data, sampleRate, channels, sampleWidth)

            if (result.isSuccess) {
                api.updateState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
                api.updateProgress("Base64 PCM16 audio loaded successfully")
                LipsyncLogger.i("LipSyncAPI", "✅ Base64 PCM16 audio loaded successfully (Enhanced)")
                Result.success(true)
            } else {
                // A cause with a null message still yields text here, for example "Failed to load
                // Base64 PCM16 audio: null".
                val error = "Failed to load Base64 PCM16 audio: ${result.exceptionOrNull()?.message}"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                api.updateState(LipSyncAPI.LipSyncState.READY)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }

        } catch (e: Exception) {
            LipsyncLogger.e("LipSyncAPI", "❌ Base64 PCM16 audio loading failed", e)
            api.reportError("Base64 PCM16 audio loading failed: ${e.message}")
            api.updateState(LipSyncAPI.LipSyncState.READY)
            Result.failure(e)
        }
    }
}
