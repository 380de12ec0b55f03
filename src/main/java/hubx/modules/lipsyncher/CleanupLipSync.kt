/*
 * Runs lipSyncAPI cleanup for the module and settles the promise: true on success, otherwise a
 * CLEANUP_ERROR rejection.
 */
package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Cleans up all LipSync resources
 * @param promise Promise to resolve/reject with success/failure
 */
internal suspend fun HubxLipsyncherModule.cleanupLipSync(promise: Promise) {
    try {
        Log.d("HubxLipsyncherModule", "Cleaning up LipSync resources...")

        val result = lipSyncAPI.cleanup()

        if (result.isSuccess) {
            promise.resolve(true)
        } else {
            // Falls back to fixed text when the failure carries no exception or message.
            val error = result.exceptionOrNull()?.message ?: "Unknown cleanup error"
            promise.reject("CLEANUP_ERROR", error, null)
        }

    } catch (e: Exception) {
        Log.e("HubxLipsyncherModule", "Error during cleanup", e)
        // Thrown exceptions share CLEANUP_ERROR with failed results.
        promise.reject("CLEANUP_ERROR", e.message, e)
    }
}
