/*
 * Starts lip-sync playback on the orchestrator when the last chunk forces it. It reports success
 * as a log entry plus a status and logs any failure without rethrowing. Only the wording of the
 * success log differs from StartAutoPlayLambda.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope

internal class StartAutoPlayOnLastChunkLambda(
    private val orchestrator: LipSyncOrchestrator
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        orchestrator.apply {
            try {
                val result = startLipSync()
                if (result.isSuccess) {
                    LipsyncLogger.i("LipSyncOrchestrator", "✅ Auto-play started successfully (forced by last chunk)")
                    // Uses the same status text as StartAutoPlayLambda, so listeners cannot tell
                    // the two triggers apart.
                    emitStatus("Streaming playback started automatically")
                } else {
                    val error = result.exceptionOrNull()
                    LipsyncLogger.e("LipSyncOrchestrator", "⚠️ Auto-play failed: ${error?.message}")
                }
            } catch (e: Exception) {
                // A thrown start error is caught here and logged like a failed result, so it never
                // escapes into the launching coroutine.
                LipsyncLogger.e("LipSyncOrchestrator", "⚠️ Exception during auto-play: ${e.message}")
            }
        }
    }
}
