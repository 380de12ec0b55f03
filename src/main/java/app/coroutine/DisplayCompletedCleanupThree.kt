/*
 * Holds an orchestrator, an audio sync manager and a frame producer job, and passes the manager
 * and job to the orchestrator's display-completed cleanup handler when invoked.
 */
package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducerJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Same call as DisplayCompletedCleanup. */
class DisplayCompletedCleanupThree(
        val orchestrator: LipSyncOrchestrator,
        val audioSyncManager: AudioSyncManager,
        val frameProducerJob: FrameProducerJob,
) {
    suspend fun invokeSuspend() {
        // Nothing is caught here, so exceptions from the handler reach the caller.
        orchestrator.handleDisplayCompletedAfterCleanup(audioSyncManager, frameProducerJob)
    }
}
