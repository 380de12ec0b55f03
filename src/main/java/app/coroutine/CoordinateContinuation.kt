package app.coroutine

import com.dorlania.lipsyncher.orchestration.FrameDisplay
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class CoordinateContinuation(val orchestrator: LipSyncOrchestrator) {
    var result: Any? = null

    var frameDisplay: FrameDisplay? = null

    var savedInput: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        // The resumed value goes to result, not savedInput; frameDisplay and savedInput are
        // untouched here.
        this.result = result
        return orchestrator.coordinate(null, null)
    }
}
