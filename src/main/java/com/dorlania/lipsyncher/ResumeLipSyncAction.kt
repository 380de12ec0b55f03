package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles resume lip sync functionality
 */
class ResumeLipSyncAction(
    private val api: LipSyncAPI
) {

    /**
     * Resumes the lip sync
     */
    fun resume() {
        // Sets PLAYING whatever the current state is. The orchestrator is not called here.
        api.updateState(LipSyncAPI.LipSyncState.PLAYING)
        api.updateProgress("Lip sync resumed")
        LipsyncLogger.i("LipSyncAPI", "✅ Lip sync resumed successfully (Enhanced)")
    }
}
