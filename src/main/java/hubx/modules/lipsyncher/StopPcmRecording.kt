package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Stops PCM recording and returns the recorded audio data
 * @param promise Promise to resolve/reject with the PCM data string
 */
internal suspend fun HubxLipsyncherModule.stopPcmRecording(promise: Promise) {
    try {
        Log.d("HubxLipsyncherModule", "Stopping PCM recording...")

        val result = audioRecorder.stopRecording()

        if (result.isSuccess) {
            // The logged size is the string length, not a byte count, and is 0 when the value is
            // null. The promise resolves with that same value, null included.
            val pcmData = result.getOrNull()
            Log.d("HubxLipsyncherModule", "PCM recording stopped successfully, data size: ${pcmData?.length ?: 0}")
            promise.resolve(pcmData)
        } else {
            val error = result.exceptionOrNull()?.message ?: "Unknown stop error"
            Log.e("HubxLipsyncherModule", "PCM recording stop failed: $error")
            promise.reject("PCM_RECORDING_STOP_FAILED", error, null)
        }

    } catch (e: Exception) {
        Log.e("HubxLipsyncherModule", "Exception during PCM recording stop", e)
        promise.reject("PCM_RECORDING_STOP_ERROR", e.message, e)
    }
}
