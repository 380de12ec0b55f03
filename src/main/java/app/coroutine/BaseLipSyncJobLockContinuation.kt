package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob

/**
 * Runs the job's mutex-guarded lock step and returns its result.
 */
suspend fun lockBaseLipSyncJob(job: BaseLipSyncJob): Any? {
    // Returns lockJob's untyped result unchanged; callers must cast it themselves.
    return BaseLipSyncJob.lockJob(job)
}
