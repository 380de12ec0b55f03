package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles setup of LiveData observers for the LipSyncAPI
 */
class LipSyncObserverSetup(
    private val orchestrator: LipSyncOrchestrator,
    private val api: LipSyncAPI
) {

    /**
     * Setup all observers for framework LiveData
     */
    fun observe() {
        // Observe current lip sync frame
        orchestrator.currentLipSyncFrame.observeForever { lipSyncData ->
            onLipSyncFrame(api, lipSyncData)
        }

        // State-aware handling of the running flag
        orchestrator.isLipSyncRunning.observeForever { isRunning ->
            onLipSyncRunningChanged(api, orchestrator, isRunning)
        }

        // Observe progress updates
        orchestrator.lipSyncProgress.observeForever { progress ->
            onLipSyncProgress(api, progress)
        }

        // Queue fill ratio callback forwarding
        orchestrator.queueFillRatio.observeForever { ratio ->
            onQueueFillRatioChanged(api, ratio)
        }
    }

    /**
     * Handle lip sync running state changes, only while playing
     */
    private fun onLipSyncRunningChanged(api: LipSyncAPI, orchestrator: LipSyncOrchestrator, isRunning: Boolean) {
        LipsyncLogger.i("LipSyncAPI", "🔍 CALLBACK DEBUG: isLipSyncRunning callback triggered: $isRunning")

        // Only a stop seen while PLAYING changes state. Stops arriving in PAUSED or any other
        // state are ignored, so they never overwrite that state.
        if (!isRunning && api.lipSyncState.value == LipSyncAPI.LipSyncState.PLAYING) {
            if (orchestrator.isStreamingMode()) {
                // In streaming mode a stop before the last chunk is not completion. The state goes
                // to AUDIO_LOADED rather than READY because more chunks are still expected.
                if (orchestrator.isLastChunkReceived()) {
                    // True completion - no more chunks coming
                    LipsyncLogger.i("LipSyncAPI", "🏁 STREAMING COMPLETE: Last chunk received, transitioning to READY")
                    api.updateState(LipSyncAPI.LipSyncState.READY)
                } else {
                    // More chunks expected - stay in AUDIO_LOADED
                    LipsyncLogger.i("LipSyncAPI", "⏸️ STREAMING PARTIAL: Playback stopped but more chunks expected, staying in AUDIO_LOADED")
                    api.updateState(LipSyncAPI.LipSyncState.AUDIO_LOADED)
                }
            } else {
                // Regular playback completed
                LipsyncLogger.i("LipSyncAPI", "🔄 NON-STREAMING: Regular playback complete, returning to READY")
                api.updateState(LipSyncAPI.LipSyncState.READY)
            }
        }
    }

    /**
     * Handle new lip sync frame data with performance metrics updates
     */
    private fun onLipSyncFrame(api: LipSyncAPI, lipSyncData: LipSyncData) {
        // Both updates receive the same frame object, so the stored frame and the metrics stay
        // consistent.
        api.updateCurrentFrame(lipSyncData)
        api.updatePerformanceMetrics(lipSyncData)
    }

    /**
     * Handle queue fill ratio changes and forward to the callback
     */
    private fun onQueueFillRatioChanged(api: LipSyncAPI, ratio: Float?) {
        LipsyncLogger.i("LipSyncAPI", "🔍 CALLBACK DEBUG: queueFillRatio callback triggered: $ratio")

        // Update LiveData
        api.queueFillRatio.postValue(ratio)
        // postValue delivers later on the main thread. This field holds the newest ratio for
        // callers that read it synchronously before that delivery.
        api.currentQueueFillRatio = ratio

        // Forward to callback
        api.onQueueFillRatioChanged?.invoke(ratio!!)
    }

    /**
     * Handle lip sync progress updates
     */
    private fun onLipSyncProgress(api: LipSyncAPI, progress: String?) {
        LipsyncLogger.i("LipSyncAPI", "🔍 CALLBACK DEBUG: lipSyncProgress callback triggered: $progress")

        // A null progress is skipped, so the last progress text stays in place.
        if (progress != null) {
            api.updateProgress(progress)
        }
    }
}
