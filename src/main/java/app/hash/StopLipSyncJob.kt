package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

/**
 * Calls the API's stop from a suspending context, the same as StopContinuation.
 */
suspend fun StopLipSyncJob(api: LipSyncAPI) {
    api.stop()
}
