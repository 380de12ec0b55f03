package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducerJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Ends the run through LipSyncOrchestrator.handleDisplayCompletedAfterCleanup once the display has completed. */
class DisplayCompletedCleanup(
        val orchestrator: LipSyncOrchestrator,
        val audioSyncManager: AudioSyncManager,
        val frameProducerJob: FrameProducerJob,
) {
    suspend fun invokeSuspend() {
        // The manager and job are fixed at construction.
        orchestrator.handleDisplayCompletedAfterCleanup(audioSyncManager, frameProducerJob)
    }
}
