/*
 * Forwards a producer job's frame progress to its sendProgressUpdate as a suspending call.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.FrameProducerJob

internal suspend fun FrameProducerJob.progressUpdate(producedFrames: Int, totalFrames: Int) =
    sendProgressUpdate(producedFrames, totalFrames)
