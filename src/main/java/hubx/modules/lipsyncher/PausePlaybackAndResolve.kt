/*
 * Pauses lip sync through lipSyncAPI.pauseLipSync and settles the promise from its Result. A
 * failed Result rejects with PAUSE_FAILED, and a thrown exception rejects with PAUSE_ERROR and the
 * cause.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Pauses lip sync playback
 */
internal suspend fun pausePlaybackAndResolve(module: HubxLipsyncherModule, promise: Promise) {
  try {
    Log.d("HubxLipsyncherModule", "Pausing playback...")
    val result = module.lipSyncAPI.pauseLipSync()

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Playback paused successfully")
      // Start and stop resolve true on success, but a successful pause resolves null.
      promise.resolve(null)
    } else {
      val error = result.exceptionOrNull()?.message ?: "Unknown pause error"
      Log.e("HubxLipsyncherModule", "Playback pause failed: $error")
      promise.reject("PAUSE_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during playback pause", e)
    promise.reject("PAUSE_ERROR", e.message, e)
  }
}
