/*
 * Both tasks get the same totalStartedAt, so their logs share one time origin.
 */
package app.hash

import android.content.Context

import com.dorlania.lipsyncher.LipSyncAPI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs model and buffer initialization concurrently; the pair is (models, buffers).
internal suspend fun parallelInit(
    api: LipSyncAPI,
    context: Context,
    avatarDescriptor: String,
    totalStartedAt: Long
): Pair<Result<Boolean>, Result<Boolean>> = coroutineScope {
    val modelsDeferred = async(Dispatchers.IO) {
        modelTask(api, context, avatarDescriptor, totalStartedAt)
    }
    val buffersDeferred = async(Dispatchers.IO) {
        bufferTask(api, context, avatarDescriptor, totalStartedAt)
    }
    // Awaiting models first does not serialize the work; coroutineScope returns only after both
    // finish, and an exception thrown in either cancels the other.
    modelsDeferred.await() to buffersDeferred.await()
}
