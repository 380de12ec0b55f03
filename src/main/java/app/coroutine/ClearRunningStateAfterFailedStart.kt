package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Clears LipSyncOrchestrator.isLipSyncRunning when the producer fails to start a run. */
class ClearRunningStateAfterFailedStart(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // Same as ClearRunningStateAfterStop: only the running flag changes, and nothing is logged.
        orchestrator.isLipSyncRunning.value = false
    }
}
