package app.coroutine

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.orchestration.FrameProducer
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class DisplayCleanupContinuation(val orchestrator: LipSyncOrchestrator) {
    var savedOrchestrator: LipSyncOrchestrator? = null

    var audioSyncManager: AudioSyncManager? = null

    var frameProducer: FrameProducer? = null

    var isFinal: Boolean = false

    var savedInput: Any? = null

    /**
     * Resuming only records the result in savedInput before handleDisplayCompletedAfterCleanup
     * runs again; the other fields keep their earlier values.
     */
    suspend fun invokeSuspend(result: Any?): Any? {
        savedInput = result
        return orchestrator.handleDisplayCompletedAfterCleanup(null, null)
    }
}
