/*
 * Exposes the producer job's onStop as an internal suspending stop call.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.FrameProducerJob

internal suspend fun FrameProducerJob.stopProduction() = onStop()
