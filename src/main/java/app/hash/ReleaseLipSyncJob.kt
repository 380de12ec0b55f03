/*
 * Releases the API's orchestrator from a suspending context; a null orchestrator makes this a
 * no-op.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

suspend fun ReleaseLipSyncJob(api: LipSyncAPI) {
    api.orchestrator?.release()
}
