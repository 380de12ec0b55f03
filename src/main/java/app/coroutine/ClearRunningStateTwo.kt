package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class ClearRunningStateTwo(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // Same as ClearRunningStateOne: only the running flag changes, and nothing is logged.
        orchestrator.isLipSyncRunning.value = false
    }
}
