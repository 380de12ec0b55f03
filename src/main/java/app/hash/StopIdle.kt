/*
 * Stops the API, then ends idle mode on the orchestrator only if that stop succeeded; otherwise
 * idle mode is left untouched and the failure message is logged and reported through the API.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger

internal suspend fun stopIdle(api: LipSyncAPI, orchestrator: LipSyncOrchestrator) {
    val stopResult = api.stop()
    if (stopResult.isSuccess) {
        LipsyncLogger.i("LipSyncAPI", "✅ Stop completed, now stopping idle mode...")
        orchestrator.idleStop()
        LipsyncLogger.i("LipSyncAPI", "✅ Idle mode stopped successfully")
    } else {
        val error = "Failed to stop before idleStop: ${stopResult.exceptionOrNull()?.message}"
        LipsyncLogger.e("LipSyncAPI", "❌ $error")
        api.reportError(error)
    }
}
