package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import kotlinx.coroutines.CompletableDeferred

/** Synthetic continuation class for LipSyncOrchestrator */
class CleanupContinuation(val orchestrator: LipSyncOrchestrator) {
    var savedInput: Any? = null

    var completion: CompletableDeferred<*>? = null

    var savedOrchestrator: LipSyncOrchestrator? = null

    /**
     * The resumed value is recorded in savedInput before completeSystemCleanup is entered again
     * with null arguments.
     */
    suspend fun invokeSuspend(result: Any?): Any? {
        savedInput = result
        return orchestrator.completeSystemCleanup(null, null, null)
    }
}
