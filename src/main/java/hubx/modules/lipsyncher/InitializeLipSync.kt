package hubx.modules.lipsyncher

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Initializes the LipSync Framework with low quality mode and idle frame count
 * @param avatarName Avatar to use; blank or null falls back to the default avatar
 * @param isLowQualityMode Whether to use low quality mode
 * @param idleFrameCount Number of idle frames
 * @param promise Promise to resolve with "success"/"failure" or reject on exception
 */
internal suspend fun HubxLipsyncherModule.initializeLipSync(avatarName: String?, isLowQualityMode: Boolean, idleFrameCount: Int, promise: Promise) {
    try {
        // The name is trimmed before use. Null, empty or whitespace-only names all fall back to
        // "redhead_animated".
        val avatar = avatarName?.trim()?.takeIf { it.isNotEmpty() } ?: LipSyncAPI.DEFAULT_AVATAR_NAME
        Log.d("HubxLipsyncherModule", "Initializing LipSync Framework (lowQuality: $isLowQualityMode, idleFrames: $idleFrameCount, avatar: $avatar)...")

        // Setup callbacks
        setupLipSyncCallbacks()

        // Initialize LipSync Framework
        val reactContext = appContext.reactContext
            ?: throw Exception("React context not available")

        // A missing react context throws above and is rejected below as INITIALIZATION_ERROR, but
        // only after the callbacks have already been set up.
        val result = lipSyncAPI.initialize(reactContext, isLowQualityMode, idleFrameCount, avatar)
        
        if (result.isSuccess) {
            Log.d("HubxLipsyncherModule", "LipSync Framework initialized successfully")
            promise.resolve("success")
        } else {
            val error = result.exceptionOrNull()?.message ?: "Unknown initialization error"
            Log.e("HubxLipsyncherModule", "LipSync initialization failed: $error")
            // A failed initialization resolves with "failure" rather than rejecting, so callers
            // must check the resolved string. Only exceptions reject.
            promise.resolve("failure");
        }
        
    } catch (e: Exception) {
        Log.e("HubxLipsyncherModule", "Exception during LipSync initialization", e)
        promise.reject("INITIALIZATION_ERROR", e.message, e)
    }
}
