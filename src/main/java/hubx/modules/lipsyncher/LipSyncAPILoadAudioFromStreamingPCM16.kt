/*
 * Asks the native API to prepare streaming PCM16 audio with the given format and start delay, then
 * turns its Result into state, callbacks and a returned Result. A failed Result and a thrown
 * exception are handled the same way: log, call onError, return a failure.
 */
package hubx.modules.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Prepare loading of streaming PCM16 audio
 */
internal suspend fun LipSyncAPI.loadAudioFromStreamingPCM16Work(
    sampleRate: Int,
    channels: Int,
    sampleWidth: Int,
    startAfterMs: Int
): Result<Boolean> {
    try {
        LipsyncLogger.i("LipSyncAPI", "🎵 Preparing streaming PCM16 audio: ${sampleRate}Hz, $channels ch, width $sampleWidth")

        val result = nativeAPI.loadAudioFromStreamingPCM16(sampleRate, channels, sampleWidth, startAfterMs)
        if (result.isSuccess) {
            // As with initializeStreaming, the state stays READY until a chunk is fed.
            setState(LipSyncAPI.LipSyncState.READY)
            callOnInfoUpdate("Streaming PCM16 audio ready")
            return Result.success(true)
        } else {
            val error = "Failed to prepare streaming PCM16 audio: ${result.exceptionOrNull()?.message}"
            LipsyncLogger.e("LipSyncAPI", error)
            callOnError(error)
            // The native exception is passed on when there is one; a new Exception carrying the
            // message is built only when there isn't.
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncAPI", "❌ Streaming PCM16 preparation failed", e)
        callOnError("Streaming PCM16 preparation failed: ${e.message}")
        return Result.failure(e)
    }
}
