package app.coroutine

import android.graphics.Bitmap
import com.dorlania.lipsyncher.orchestration.FrameProducerJob

/**
 * Passes chunk index, frame index and a possibly null bitmap through unchanged.
 */
internal suspend fun FrameProducerJob.enhancedFrame(chunkIndex: Int, frameIndex: Int, bitmap: Bitmap?) =
    processEnhancedFrameUsingMouth(chunkIndex, frameIndex, bitmap)
