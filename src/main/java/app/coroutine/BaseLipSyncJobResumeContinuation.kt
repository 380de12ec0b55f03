package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob

/**
 * Runs the job's mutex-guarded resume step and returns its result.
 */
suspend fun resumeBaseLipSyncJob(job: BaseLipSyncJob): Any? {
    // Returns resumeJob's untyped result unchanged; callers must cast it themselves.
    return BaseLipSyncJob.resumeJob(job)
}
