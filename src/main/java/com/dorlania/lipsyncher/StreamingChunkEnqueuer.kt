package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Enqueue a chunk of streaming PCM audio data.
 *
 * This method can be called multiple times to enqueue audio chunks incrementally.
 * Streaming audio must be loaded first by calling loadAudioFromStreamingPCM16().
 *
 * @param pcm16Chunk PCM16 audio chunk
 * @param isLastChunk Whether this is the last chunk in the stream
 * @return Result indicating success or failure of enqueueing
 */
class StreamingChunkEnqueuer(
    private val api: LipSyncAPI,
    val pcm16Chunk: String,
    val isLastChunk: Boolean
) {
    /**
     * Checks run in this order: framework, streaming mode, then state. A failed check reports the
     * error and returns a failure without enqueueing.
     */
    suspend operator fun invoke(): Result<Boolean> {
        return try {
            val framework = api.orchestrator
            if (framework == null) {
                LipsyncLogger.e("LipSyncAPI", "Framework not initialized")
                api.reportError("Framework not initialized")
                return Result.failure(IllegalStateException("Framework not initialized"))
            }

            // Check if streaming mode is active
            if (!framework.isStreamingMode()) {
                val error = "Streaming mode not active. Call loadAudioFromStreamingPCM16() first."
                LipsyncLogger.w("LipSyncAPI", error)
                api.reportError(error)
                return Result.failure(IllegalStateException(error))
            }

            // Check if streaming audio has been loaded
            if (api.state.value != LipSyncAPI.LipSyncState.AUDIO_LOADED &&
                api.state.value != LipSyncAPI.LipSyncState.PLAYING &&
                api.state.value != LipSyncAPI.LipSyncState.READY
            ) {
                // Only AUDIO_LOADED, PLAYING and READY accept chunks.
                val error = "Streaming audio not loaded. Call loadAudioFromStreamingPCM16() first."
                LipsyncLogger.w("LipSyncAPI", error)
                api.reportError(error)
                return Result.failure(IllegalStateException(error))
            }

            // The length logged counts characters of the string, not bytes or samples.
            LipsyncLogger.v(
                "LipSyncAPI",
                "\uD83D\uDCE6 Enqueueing streaming chunk: ${pcm16Chunk.length} chars (isLastChunk: $isLastChunk)"
            )

            // Pass streaming chunk to audio pipeline
            val result = framework.enqueueStreamingChunk(pcm16Chunk, isLastChunk)

            if (result.isSuccess) {
                // Update state to PLAYING
                api.updateState(LipSyncAPI.LipSyncState.PLAYING)
                LipsyncLogger.v("LipSyncAPI", "\u2705 Streaming chunk enqueued successfully")
                Result.success(true)
            } else {
                val error = "Failed to enqueue streaming chunk: ${result.exceptionOrNull()?.message}"
                LipsyncLogger.e("LipSyncAPI", error)
                api.reportError(error)
                // The pipeline's own exception is kept; a new one is built only when the failure
                // carries none.
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }

        } catch (e: Exception) {
            // Any exception thrown in the try block is returned as a failure, not rethrown to the
            // caller.
            LipsyncLogger.e("LipSyncAPI", "\u274C Streaming chunk enqueueing failed", e)
            api.reportError("Streaming chunk enqueueing failed: ${e.message}")
            Result.failure(e)
        }
    }
}
