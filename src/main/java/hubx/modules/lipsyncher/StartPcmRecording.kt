package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Starts PCM recording
 * @param promise Promise to resolve/reject with success/failure
 */
internal suspend fun HubxLipsyncherModule.startPcmRecording(promise: Promise) {
    try {
        Log.d("HubxLipsyncherModule", "Starting PCM recording...")

        val result = audioRecorder.startRecording()

        if (result.isSuccess) {
            Log.d("HubxLipsyncherModule", "PCM recording started successfully")
            promise.resolve(true)
        } else {
            val error = result.exceptionOrNull()?.message ?: "Unknown recording error"
            Log.e("HubxLipsyncherModule", "PCM recording start failed: $error")
            // A failed result rejects with a null cause. Exceptions thrown by startRecording go to
            // the catch block under the separate PCM_RECORDING_START_ERROR code.
            promise.reject("PCM_RECORDING_START_FAILED", error, null)
        }

    } catch (e: Exception) {
        Log.e("HubxLipsyncherModule", "Exception during PCM recording start", e)
        promise.reject("PCM_RECORDING_START_ERROR", e.message, e)
    }
}
