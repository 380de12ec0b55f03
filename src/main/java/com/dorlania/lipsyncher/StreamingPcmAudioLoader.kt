/*
 * Prepares the api for chunked PCM16 streaming. load hands only the stream format and the
 * startAfterMs delay to the orchestrator, with no audio bytes in this call, then maps the returned
 * Result onto the api's state, progress text and error reports. Success sets AUDIO_LOADED, with
 * progress saying it is waiting for chunks. A failed Result or any thrown Exception reports the
 * error, sets READY and returns a failure.
 */
package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles streaming PCM16 audio loading functionality
 */
class StreamingPcmAudioLoader(
    private val sampleRate: Int,
    private val channels: Int,
    private val sampleWidth: Int,
    private val startAfterMs: Int,
    private val api: LipSyncAPI
) {

    /**
     * Prepares for chunked streaming of PCM16 audio
     */
    suspend fun load(): Result<Boolean> {
        return try {
            LipsyncLogger.i("LipSyncAPI", "🎵 Loading streaming PCM16 audio (Enhanced)")
            LipsyncLogger.i("LipSyncAPI", "Streaming config: ${sampleRate}Hz, ${channels}ch, ${sampleWidth}bytes, startAfter=${startAfterMs}ms")

            api.updateProgress("Preparing streaming PCM16 audio...")

            val framework = api.orchestrator ?: run {
                val error = "Framework not initialized"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                // Returning from inside run ends load at once, so without an orchestrator no state
                // change happens, unlike the READY reset on the other failure paths.
                return Result.failure(IllegalStateException(error))
            }

            // Use the framework to prepare for streaming PCM
            val result = framework.prepareAudioFromStreamingPCM16(sampleRate, channels, sampleWidth, startAfterMs)

            if (result.isSuccess) {
                api.updateState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
                api.updateProgress("Streaming PCM16 audio ready - waiting for chunks")
                LipsyncLogger.i("LipSyncAPI", "✅ Streaming PCM16 audio loaded successfully (Enhanced)")
                Result.success(true)
            } else {
                val error = "Failed to load streaming PCM16 audio: ${result.exceptionOrNull()?.message}"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                api.updateState(LipSyncAPI.LipSyncState.READY)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }

        } catch (e: Exception) {
            LipsyncLogger.e("LipSyncAPI", "❌ Streaming PCM16 audio loading failed", e)
            api.reportError("Streaming PCM16 audio loading failed: ${e.message}")
            api.updateState(LipSyncAPI.LipSyncState.READY)
            Result.failure(e)
        }
    }
}
