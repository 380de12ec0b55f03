package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

/**
 * Passes null for both arguments and returns ensureBuffersInitialized's result unchanged.
 */
suspend fun EnsureBuffersContinuation(api: LipSyncAPI) = api.ensureBuffersInitialized(null, null)
