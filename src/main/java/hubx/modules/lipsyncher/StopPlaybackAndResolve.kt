/*
 * Stops playback through lipSyncAPI.stop and resolves true on success. A failed Result rejects
 * with STOP_FAILED, using its message or a fixed fallback, and a thrown exception rejects with
 * STOP_ERROR and that exception as cause.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Stops lip sync playback
 */
internal suspend fun stopPlaybackAndResolve(module: HubxLipsyncherModule, promise: Promise) {
  try {
    Log.d("HubxLipsyncherModule", "Stopping playback...")
    val result = module.lipSyncAPI.stop()

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Playback stopped successfully")
      promise.resolve(true)
    } else {
      val error = result.exceptionOrNull()?.message ?: "Unknown stop error"
      Log.e("HubxLipsyncherModule", "Playback stop failed: $error")
      promise.reject("STOP_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during playback stop", e)
    promise.reject("STOP_ERROR", e.message, e)
  }
}
