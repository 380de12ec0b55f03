/*
 * Loads base64 PCM16 audio in the given format through the native layer and maps the outcome to a
 * Result. Success sets AUDIO_LOADED. Unlike the asset loader, both a failed result and a thrown
 * exception report the error and then fall back to READY.
 */
package hubx.modules.lipsyncher

/**
 * Load audio from BASE64 PCM16 data
 */
internal suspend fun LipSyncAPI.loadAudioFromBase64PCM16Work(
    base64Data: String,
    sampleRate: Int,
    channels: Int,
    sampleWidth: Int
): Result<Boolean> {
    try {
        android.util.Log.i("LipSyncAPI", "🎵 Loading audio from Base64 PCM16 data")
        android.util.Log.i("LipSyncAPI", "Base64 length: ${base64Data.length}, Sample rate: ${sampleRate}Hz, Channels: $channels")

        callOnInfoUpdate("Processing base64 PCM16 audio...")

        // The channel count and sample width are forwarded to the native call without any checks
        // here.
        val result = nativeAPI.loadAudioFromBase64PCM16(base64Data, sampleRate, channels, sampleWidth)
        if (result.isSuccess) {
            setState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
            callOnInfoUpdate("Base64 PCM16 audio loaded successfully")
            android.util.Log.i("LipSyncAPI", "✅ Base64 PCM16 audio loaded successfully")
            return Result.success(true)
        } else {
            val error = "Failed to load Base64 PCM16 audio: ${result.exceptionOrNull()?.message}"
            android.util.Log.e("LipSyncAPI", error)
            // The error callback fires before the state drops to READY, so a listener still sees
            // the old state while it handles the error.
            callOnError(error)
            setState(LipSyncAPI.LipSyncState.READY) // Set state to READY on failure
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }

    } catch (e: Exception) {
        android.util.Log.e("LipSyncAPI", "❌ Base64 PCM16 audio loading failed", e)
        callOnError("Base64 PCM16 audio loading failed: ${e.message}")
        setState(LipSyncAPI.LipSyncState.READY) // Set state to READY on exception
        return Result.failure(e)
    }
}
