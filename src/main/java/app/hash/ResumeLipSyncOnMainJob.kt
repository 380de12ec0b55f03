/*
 * Runs the resume action on the main dispatcher; if it throws, switches to main again to log and
 * report the failure, so resume errors are reported rather than propagated.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ResumeLipSyncOnMainJob(api: LipSyncAPI) {
    try {
        withContext(Dispatchers.Main) {
            com.dorlania.lipsyncher.ResumeLipSyncAction(api).resume()
        }
    } catch (e: Exception) {
        // The catch block runs in the caller's context, so reporting needs its own switch to Main.
        withContext(Dispatchers.Main) {
            ResumeErrorReporter(api, e)
        }
    }
}
