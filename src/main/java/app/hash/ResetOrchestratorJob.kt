/*
 * Stops the orchestrator's lip sync and logs the result; any Exception from the stop is logged as
 * a warning instead of being thrown.
 */
package app.hash

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

suspend fun ResetOrchestratorJob(orchestrator: LipSyncOrchestrator) {
    try {
        orchestrator.stopLipSync()
        com.dorlania.lipsyncher.util.LipsyncLogger.d("LipSyncAPI", "✅ Orchestrator reset complete")
    } catch (e: Exception) {
        com.dorlania.lipsyncher.util.LipsyncLogger.w("LipSyncAPI", "⚠️ Error resetting orchestrator: ${e.message}")
    }
}
