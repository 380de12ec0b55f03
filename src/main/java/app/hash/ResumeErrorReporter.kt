/*
 * Logs a failed resume with its exception, then reports the message through the API with a "Resume
 * failed:" prefix.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

fun ResumeErrorReporter(api: LipSyncAPI, error: Exception) {
    com.dorlania.lipsyncher.util.LipsyncLogger.e("LipSyncAPI", "❌ Error resuming lip sync", error)
    api.reportError("Resume failed: ${error.message}")
}
