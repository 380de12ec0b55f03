package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

/**
 * Starts the API's display job in idle mode from a suspending context.
 */
suspend fun StartDisplayInIdleModeJob(api: LipSyncAPI) {
    api.startDisplayJobInIdleMode()
}
