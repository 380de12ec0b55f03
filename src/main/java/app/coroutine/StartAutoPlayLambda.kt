/*
 * Starts lip-sync playback on the orchestrator from a coroutine and reports the outcome. On
 * success it writes a log entry and sends a status to the orchestrator's listeners. A failed
 * result or a thrown exception is only logged and never reaches the caller.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope

internal class StartAutoPlayLambda(
    private val orchestrator: LipSyncOrchestrator
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        orchestrator.apply {
            try {
                val result = startLipSync()
                // startLipSync can fail in two ways, by returning a failed result or by throwing.
                // Both paths end inside this method.
                if (result.isSuccess) {
                    LipsyncLogger.i("LipSyncOrchestrator", "✅ Auto-play started successfully")
                    // Only the success path emits a status, so listeners hear nothing when
                    // auto-play fails.
                    emitStatus("Streaming playback started automatically")
                } else {
                    val error = result.exceptionOrNull()
                    LipsyncLogger.e("LipSyncOrchestrator", "⚠️ Auto-play failed: ${error?.message}")
                }
            } catch (e: Exception) {
                LipsyncLogger.e("LipSyncOrchestrator", "⚠️ Exception during auto-play: ${e.message}")
            }
        }
    }
}
