/*
 * Times the model initialization call, logging its own duration and the time since the shared
 * start, and returns its result unchanged.
 */
package app.hash

import android.content.Context

import com.dorlania.lipsyncher.LipSyncAPI
import com.dorlania.lipsyncher.util.LipsyncLogger

internal suspend fun modelTask(
    api: LipSyncAPI,
    context: Context,
    avatarDescriptor: String,
    totalStartedAt: Long
): Result<Boolean> {
    val startedAt = System.currentTimeMillis()
    // Both durations are computed at log time, so totalMs includes any time spent before this task
    // started.
    return api.ensureModelsInitialized(context, avatarDescriptor).also {
        LipsyncLogger.i(
            "LipSyncAPI",
            "⏱️ Initialize parallel task completed: models taskMs=${System.currentTimeMillis() - startedAt}, totalMs=${System.currentTimeMillis() - totalStartedAt}"
        )
    }
}
