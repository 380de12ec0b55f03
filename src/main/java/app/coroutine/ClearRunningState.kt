/*
 * Marks the orchestrator as no longer running by setting its running flag to false, without
 * logging or other cleanup.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Clears LipSyncOrchestrator.isLipSyncRunning. */
class ClearRunningState(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        orchestrator.isLipSyncRunning.value = false
    }
}
