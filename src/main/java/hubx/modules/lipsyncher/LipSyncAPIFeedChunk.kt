/*
 * Passes one base64 audio chunk to the native streaming feed and maps the outcome to a Result.
 * Success sets PLAYING for every chunk, whether or not it is the last one. A failed result or a
 * thrown exception is logged, reported through callOnError and returned as a failure.
 */
package hubx.modules.lipsyncher

/**
 * Feed base64 encoded chunk
 */
internal suspend fun LipSyncAPI.feedChunkWork(base64Chunk: String, isLastChunk: Boolean): Result<Boolean> {
    try {
        android.util.Log.v("LipSyncAPI", "📦 Enqueueing streaming chunk: ${base64Chunk.length} chars (isLastChunk: $isLastChunk)")

        val result = nativeAPI.feedChunk(base64Chunk, isLastChunk)
        if (result.isSuccess) {
            setState(LipSyncAPI.LipSyncState.PLAYING)
            android.util.Log.v("LipSyncAPI", "✅ Streaming chunk enqueued successfully")
            return Result.success(true)
        } else {
            val error = "Failed to enqueue streaming chunk: ${result.exceptionOrNull()?.message}"
            android.util.Log.e("LipSyncAPI", error)
            callOnError(error)
            // Keeps the native exception when there is one, and otherwise wraps the composed
            // message.
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: Exception) {
        android.util.Log.e("LipSyncAPI", "❌ Streaming chunk enqueueing failed", e)
        callOnError("Streaming chunk enqueueing failed: ${e.message}")
        return Result.failure(e)
    }
}
