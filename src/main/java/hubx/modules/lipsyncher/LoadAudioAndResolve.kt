/*
 * Loads audio for lip sync by choosing one of two lipSyncAPI loaders from the string's prefix. It
 * then resolves the promise with true, or rejects with AUDIO_LOAD_FAILED for a failed Result or
 * AUDIO_LOAD_ERROR for a thrown exception.
 */
package hubx.modules.lipsyncher

import android.net.Uri
import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Loads audio either from local URI or assets
 */
internal suspend fun loadAudioAndResolve(module: HubxLipsyncherModule, audio: String, promise: Promise) {
  try {
    Log.d("HubxLipsyncherModule", "Loading audio: $audio")

    // Auto-detect format: if it looks like a URI, use loadAudioFromUri, otherwise use loadAudio
    val result = if (audio.startsWith("file://") || audio.startsWith("content://") || audio.startsWith("http://") || audio.startsWith("https://")) {
      Log.d("HubxLipsyncherModule", "Detected URI format, using loadAudioFromUri")
      val uri = Uri.parse(audio)
      module.lipSyncAPI.loadAudioFromUri(uri)
    } else {
      Log.d("HubxLipsyncherModule", "Detected asset name format, using loadAudio")
      module.lipSyncAPI.loadAudio(audio)
    }

    if (result.isSuccess) {
      Log.d("HubxLipsyncherModule", "Audio loaded successfully")
      promise.resolve(true)
    } else {
      val error = result.exceptionOrNull()?.message ?: "Unknown audio loading error"
      Log.e("HubxLipsyncherModule", "Audio loading failed: $error")
      promise.reject("AUDIO_LOAD_FAILED", error, null)
    }
  } catch (e: Exception) {
    Log.e("HubxLipsyncherModule", "Exception during audio loading", e)
    promise.reject("AUDIO_LOAD_ERROR", e.message, e)
  }
}
