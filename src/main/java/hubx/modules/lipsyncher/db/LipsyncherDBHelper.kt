package hubx.modules.lipsyncher.db

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Per-session storage of the module. Nothing in the module stores data under a session, so
 * cleaning a session up has nothing to delete and only records that it ran.
 */
object LipsyncherDBHelper {
    private const val TAG = "LipsyncherDBHelper"

    fun cleanupSession(sessionUUID: String) {
        LipsyncLogger.d(TAG, "No stored data to clean up for session $sessionUUID")
    }
}
