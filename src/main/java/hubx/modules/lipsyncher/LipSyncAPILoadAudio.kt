/*
 * Loads a named audio asset through the native layer and maps the outcome to a Result. Success
 * sets AUDIO_LOADED, with info updates sent before and after the load. On failure the state is
 * left as it was, the error goes to callOnError and a failure is returned.
 */
package hubx.modules.lipsyncher

/**
 * Load audio
 */
internal suspend fun LipSyncAPI.loadAudioWork(audioAssetName: String): Result<Boolean> {
    try {
        android.util.Log.i("LipSyncAPI", "🎵 Loading audio: $audioAssetName")
        callOnInfoUpdate("Loading audio...")

        val result = nativeAPI.loadAudio(audioAssetName)
        if (result.isSuccess) {
            setState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
            callOnInfoUpdate("Audio loaded successfully")
            android.util.Log.i("LipSyncAPI", "✅ Audio loaded successfully")
            return Result.success(true)
        } else {
            val error = "Failed to load audio: ${result.exceptionOrNull()?.message}"
            android.util.Log.e("LipSyncAPI", error)
            callOnError(error)
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: Exception) {
        android.util.Log.e("LipSyncAPI", "❌ Audio loading failed", e)
        callOnError("Audio loading failed: ${e.message}")
        return Result.failure(e)
    }
}
