package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

/**
 * Calls the API's stop from a suspending context, as a continuation step.
 */
suspend fun StopContinuation(api: LipSyncAPI) {
    api.stop()
}
