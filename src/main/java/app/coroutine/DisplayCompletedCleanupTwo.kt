package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducerJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Same call as DisplayCompletedCleanup. */
class DisplayCompletedCleanupTwo(
        val orchestrator: LipSyncOrchestrator,
        val audioSyncManager: AudioSyncManager,
        val frameProducerJob: FrameProducerJob,
) {
    suspend fun invokeSuspend() {
        // Behaves like DisplayCompletedCleanup; the manager and job cannot change after the object
        // is built.
        orchestrator.handleDisplayCompletedAfterCleanup(audioSyncManager, frameProducerJob)
    }
}
