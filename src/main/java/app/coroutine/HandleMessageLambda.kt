/*
 * Pairs one display job with one message, and invoking the object suspends until that job's
 * handleMessage finishes with that message.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.DisplayJob
import com.dorlania.lipsyncher.orchestration.LipSyncMessage

class HandleMessageLambda(
    private val job: DisplayJob,
    private val message: LipSyncMessage
) {
    suspend operator fun invoke() = job.handleMessage(message)
}
