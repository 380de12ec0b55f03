/*
 * Starts lip sync through the orchestrator on the caller's dispatcher. It reports both a failed
 * Result and a thrown exception on the main dispatcher, by logging and calling notifyError.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartLipSyncTask(private val lipSyncApi: LipSyncAPI, private val orchestrator: LipSyncOrchestrator) {
    suspend operator fun invoke() {
        try {
            val result = orchestrator.startLipSync()

            // A success needs no further action. If the failure has no exception or message, the
            // template inserts the text "null".
            if (result.isFailure) {
                withContext(Dispatchers.Main) {
                    val errorMessage = "Failed to start lip sync: ${result.exceptionOrNull()?.message}"
                    LipsyncLogger.e("LipSyncAPI", errorMessage)
                    lipSyncApi.notifyError(errorMessage)
                }
            }
        } catch (e: Exception) {
            // Unlike a failed Result, a thrown exception is logged with the exception attached and
            // reported as "Play failed".
            withContext(Dispatchers.Main) {
                LipsyncLogger.e("LipSyncAPI", "❌ Error starting lip sync", e)
                lipSyncApi.notifyError("Play failed: ${e.message}")
            }
        }
    }
}
