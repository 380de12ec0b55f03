package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducerJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class DisplayCleanupLoopFour(
        val orchestrator: LipSyncOrchestrator,
        val audioSyncManager: AudioSyncManager,
        val frameProducerJob: FrameProducerJob,
) {
    suspend fun invokeSuspend() {
        // Same call as the other loop classes; no state is kept here between invocations.
        orchestrator.handleDisplayCompletedAfterCleanup(audioSyncManager, frameProducerJob)
    }
}
