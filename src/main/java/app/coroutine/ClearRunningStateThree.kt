package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class ClearRunningStateThree(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // False is written whatever the flag held before; no logging happens.
        orchestrator.isLipSyncRunning.value = false
    }
}
