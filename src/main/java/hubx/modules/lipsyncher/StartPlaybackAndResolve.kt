/*
 * Starts lip sync through lipSyncAPI.startLipSync and turns its Result into the promise outcome:
 * true on success, START_FAILED without a cause for a failed Result, and START_ERROR with the
 * exception as cause if the call throws.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Starts lip sync playback
 */
internal suspend fun startPlaybackAndResolve(module: HubxLipsyncherModule, promise: Promise) {
  try {
    Log.d("HubxLipsyncherModule", "Starting playback...")
    val result = module.lipSyncAPI.startLipSync()

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Playback started successfully")
      promise.resolve(true)
    } else {
      val error = result.exceptionOrNull()?.message ?: "Unknown start error"
      Log.e("HubxLipsyncherModule", "Playback start failed: $error")
      promise.reject("START_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during playback start", e)
    promise.reject("START_ERROR", e.message, e)
  }
}
