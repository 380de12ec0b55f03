package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class ClearRunningStateOne(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // No log line is written here, unlike LogClearRunningCallback.
        orchestrator.isLipSyncRunning.value = false
    }
}
