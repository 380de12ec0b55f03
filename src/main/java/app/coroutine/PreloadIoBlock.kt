package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseLipSyncJob

/**
 * Passes a null target state and a zero timeout straight to waitForState.
 */
suspend fun preloadIoBlock(job: BaseLipSyncJob): Any? = job.waitForState(null, 0L)
