package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob

/**
 * Runs the job's mutex-guarded unlock step and returns its result.
 */
suspend fun unlockBaseLipSyncJob(job: BaseLipSyncJob): Any? {
    // Returns unlockJob's untyped result unchanged; no cast or check happens here.
    return BaseLipSyncJob.unlockJob(job)
}
