package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Clears LipSyncOrchestrator.isLipSyncRunning after stopLipSync has stopped the run. */
class ClearRunningStateAfterStop(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // No log line is written here, unlike LogClearRunningCallback.
        orchestrator.isLipSyncRunning.value = false
    }
}
