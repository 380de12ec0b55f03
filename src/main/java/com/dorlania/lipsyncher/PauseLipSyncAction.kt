package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles pause lip sync functionality
 */
class PauseLipSyncAction(
    private val api: LipSyncAPI
) {

    /**
     * Pauses the lip sync
     */
    fun pause() {
        // Sets PAUSED whatever the current state is. The orchestrator is not called here.
        api.updateState(LipSyncAPI.LipSyncState.PAUSED)
        api.updateProgress("Lip sync paused")
        LipsyncLogger.i("LipSyncAPI", "✅ Lip sync paused successfully (Enhanced)")
    }
}
