/*
 * Runs a suspend block for a BaseLipSyncJob with the job as receiver, so jobName and changeState
 * come from that job. Cancellation is logged and passed on, while any other Exception is logged
 * and turns into the ERROR state.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob
import com.dorlania.lipsyncher.orchestration.JobState
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class JobRunnerLambda(
    private val block: suspend (CoroutineScope) -> Unit,
    private val job: BaseLipSyncJob
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope)  {
         job.run {
            try {
                block(coroutineScope)
            } catch (e: CancellationException) {
                LipsyncLogger.d("BaseLipSyncJob", "$jobName job cancelled")
                // Rethrown so the coroutine still ends as cancelled. This catch must sit above the
                // Exception catch, because CancellationException is itself an Exception and would
                // otherwise mark the job as ERROR.
                throw e
            } catch (e: Exception) {
                LipsyncLogger.e("BaseLipSyncJob", "❌ $jobName job error", e)
                changeState(JobState.ERROR)
            }
        }
    }
}
