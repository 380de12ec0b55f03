/*
 * Starts native streaming mode with the given PCM format and start delay, then waits 200 ms before
 * judging the result. On success the state becomes READY and an info update is sent. On failure
 * the error is reported and returned, while coroutine cancellation is rethrown to the caller.
 */
package hubx.modules.lipsyncher

/**
 * Initialize streaming mode
 */
internal suspend fun LipSyncAPI.initializeStreamingWork(
    sampleRate: Int,
    channels: Int,
    sampleWidth: Int,
    startAfterMs: Int
): Result<Boolean> {
    try {
        android.util.Log.i("LipSyncAPI", "🎵 STREAMING: Initializing streaming mode")
        android.util.Log.d("LipSyncAPI", "    Sample rate: $sampleRate, Channels: $channels, Width: $sampleWidth")
        android.util.Log.d("LipSyncAPI", "    Start after: ${startAfterMs}ms")

        val result = nativeAPI.initializeStreaming(sampleRate, channels, sampleWidth, startAfterMs)
        // The pause runs whatever the native call returned, so success and failure replies alike
        // arrive at least 200 ms later.
        kotlinx.coroutines.delay(200)

        if (result.isSuccess) {
            setState(LipSyncAPI.LipSyncState.READY)
            callOnInfoUpdate("Streaming mode ready")
            android.util.Log.i("LipSyncAPI", "✅ STREAMING: Streaming mode initialized successfully")
            return Result.success(true)
        } else {
            val error = "Failed to initialize streaming: ${result.exceptionOrNull()?.message}"
            android.util.Log.e("LipSyncAPI", "❌ STREAMING: $error")
            callOnError(error)
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other exceptions from the native call, the delay or the callbacks are reported and
        // returned as a failure, not rethrown; a cancellation propagates.
        android.util.Log.e("LipSyncAPI", "❌ STREAMING: Initialization failed", e)
        callOnError("Streaming initialization failed: ${e.message}")
        return Result.failure(e)
    }
}
