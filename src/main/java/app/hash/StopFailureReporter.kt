package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

/**
 * Logs a failed stop without attaching the exception, then reports its message through the API
 * with a "Stop failed:" prefix.
 */
fun StopFailureReporter(api: LipSyncAPI, error: Exception) {
    com.dorlania.lipsyncher.util.LipsyncLogger.e("LipSyncAPI", "❌ Error in SYNCHRONOUS callback-chained lip sync stop - maintaining current state")
    api.reportError("Stop failed: ${error.message}")
}
