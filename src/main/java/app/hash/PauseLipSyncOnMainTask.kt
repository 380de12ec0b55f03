/*
 * Pauses lip sync on the main dispatcher. If pausing throws, it logs the exception and passes its
 * message to notifyError, also on the main dispatcher.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.PauseLipSyncAction
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PauseLipSyncOnMainTask(private val lipSyncApi: LipSyncAPI) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.Main) {
                PauseLipSyncAction(lipSyncApi).pause()
            }
        } catch (e: Exception) {
            // The catch runs after the first main-thread block has been left, so reporting
            // switches to Main again.
            withContext(Dispatchers.Main) {
                LipsyncLogger.e("LipSyncAPI", "❌ Error pausing lip sync", e)
                lipSyncApi.notifyError("Pause failed: ${e.message}")
            }
        }
    }
}
