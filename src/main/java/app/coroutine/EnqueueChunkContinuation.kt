package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import kotlinx.coroutines.sync.Mutex

/** Synthetic continuation class for LipSyncOrchestrator */
class EnqueueChunkContinuation(val orchestrator: LipSyncOrchestrator) {
    var savedInput: Any? = null

    var isFinal: Boolean = false

    var chunkId: String? = null

    var savedOrchestrator: LipSyncOrchestrator? = null

    var mutex: Mutex? = null

    /**
     * Only savedInput changes on resume; isFinal, chunkId and mutex keep whatever values they
     * already held.
     */
    suspend fun invokeSuspend(result: Any?): Any? {
        savedInput = result
        return orchestrator.enqueueStreamingChunk(null, false)
    }
}
