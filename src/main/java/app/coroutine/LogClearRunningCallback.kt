package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger

/** Clears LipSyncOrchestrator.isLipSyncRunning at the end of a run and logs it. */
class LogClearRunningCallback(val orchestrator: LipSyncOrchestrator) {
    suspend fun invokeSuspend() {
        // The flag is cleared before logging, so the log line reports an already-applied state.
        orchestrator.isLipSyncRunning.value = false
        LipsyncLogger.d("LipSyncOrchestrator", "🔧 LipSyncAPI state callback triggered: false")
    }
}
