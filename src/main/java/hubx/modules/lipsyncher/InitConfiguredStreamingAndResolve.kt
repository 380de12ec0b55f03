/*
 * Calls lipSyncAPI.initializeStreaming with an explicit audio format and start delay, then settles
 * the promise from the outcome. A failed Result rejects with STREAMING_CONFIGURED_INIT_FAILED and
 * no cause. A thrown exception rejects with STREAMING_CONFIGURED_INIT_ERROR and carries the
 * exception as cause.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Initializes configured streaming mode
 */
internal suspend fun initConfiguredStreamingAndResolve(
        module: HubxLipsyncherModule,
        sampleRate: Int,
        channels: Int,
        sampleWidth: Int,
        startAfterMs: Int,
        promise: Promise
) {
  try {
    Log.d("HubxLipsyncherModule", "Initializing configured streaming mode...")
    // The four values are passed on unchecked in this order, so a zero or negative rate, channel
    // count or width is left for initializeStreaming to accept or fail.
    val result =
            module.lipSyncAPI.initializeStreaming(sampleRate, channels, sampleWidth, startAfterMs)

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Configured streaming initialized successfully")
      promise.resolve(true)
    } else {
      val error =
              result.exceptionOrNull()?.message ?: "Unknown configured streaming initialization error"
      Log.e("HubxLipsyncherModule", "Configured streaming initialization failed: $error")
      promise.reject("STREAMING_CONFIGURED_INIT_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during configured streaming initialization", e)
    promise.reject("STREAMING_CONFIGURED_INIT_ERROR", e.message, e)
  }
}
