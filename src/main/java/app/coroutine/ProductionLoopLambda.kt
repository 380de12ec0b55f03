package app.coroutine

import com.dorlania.lipsyncher.orchestration.FrameProducerJob

/**
 * Runs the job's production loop and returns only when runProductionLoop returns.
 */
internal suspend fun FrameProducerJob.productionLoop() {
    runProductionLoop()
}
