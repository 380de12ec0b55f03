/*
 * Starts streaming with lipSyncAPI's default settings and settles the promise from the outcome:
 * true on success, STREAMING_INIT_FAILED for a failed Result, and STREAMING_INIT_ERROR with the
 * cause for a thrown exception.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Initializes streaming mode
 */
internal suspend fun initStreamingAndResolve(module: HubxLipsyncherModule, promise: Promise) {
  try {
    Log.d("HubxLipsyncherModule", "Initializing streaming mode...")
    val result = module.lipSyncAPI.initializeStreaming()

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Streaming initialized successfully")
      promise.resolve(true)
    } else {
      // If the failed Result has no exception or a null message, this fixed text is used, so
      // reject still gets a message.
      val error = result.exceptionOrNull()?.message ?: "Unknown streaming initialization error"
      Log.e("HubxLipsyncherModule", "Streaming initialization failed: $error")
      promise.reject("STREAMING_INIT_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during streaming initialization", e)
    promise.reject("STREAMING_INIT_ERROR", e.message, e)
  }
}
