package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob
import com.dorlania.lipsyncher.orchestration.JobState
import kotlinx.coroutines.delay

/**
 * Polls every 10 ms until the job reaches the target state.
 */
suspend fun waitForJobState(
    job: BaseLipSyncJob,
    targetState: JobState?,
): Boolean {
    // Uses an identity comparison and has no timeout, so only cancellation at the delay ends the
    // wait.
    while (job.currentState.get() !== targetState) {
        delay(10)
    }
    return true
}
