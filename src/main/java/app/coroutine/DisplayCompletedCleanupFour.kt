package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducerJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Same call as DisplayCompletedCleanup. */
class DisplayCompletedCleanupFour(
        val orchestrator: LipSyncOrchestrator,
        val audioSyncManager: AudioSyncManager,
        val frameProducerJob: FrameProducerJob,
) {
    suspend fun invokeSuspend() {
        // Same call as DisplayCompletedCleanup; no state is kept here between invocations.
        orchestrator.handleDisplayCompletedAfterCleanup(audioSyncManager, frameProducerJob)
    }
}
