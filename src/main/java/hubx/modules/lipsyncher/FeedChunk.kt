package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Feeds an audio chunk for lip-sync processing
 * @param chunk Audio chunk to process
 * @param promise Promise to resolve/reject with success/failure
 * @param isLast Whether this is the last chunk
 */
internal suspend fun HubxLipsyncherModule.feedChunk(chunk: String, promise: Promise, isLast: Boolean) {

    try {
        // Empty chunks are rejected before reaching lipSyncAPI, even when isLast is true, so an
        // empty string cannot be used to mark the end.
        if (chunk.isEmpty()) {
            Log.e("HubxLipsyncherModule", "Empty chunk provided")
            promise.reject("EMPTY_CHUNK", "Empty chunk provided", null)
            return
        }

        val result = lipSyncAPI.feedChunk(chunk, isLast)

        if (result.isSuccess) {
            promise.resolve(true)
        } else {
            val error = result.exceptionOrNull()?.message ?: "Unknown chunk feeding error"
            Log.e("HubxLipsyncherModule", "Chunk feeding failed: $error")
            promise.reject("FEED_CHUNK_FAILED", error, null)
        }

    } catch (e: Exception) {
        Log.e("HubxLipsyncherModule", "Exception during chunk feeding", e)
        // Thrown exceptions use FEED_CHUNK_ERROR with the cause attached. Failed results use
        // FEED_CHUNK_FAILED with a null cause.
        promise.reject("FEED_CHUNK_ERROR", e.message, e)
    }
}
