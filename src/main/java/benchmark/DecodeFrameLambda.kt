/*
 * Fetches one buffered frame as a suspending callable, logging before and after the
 * AvatarFrameBuffer lookup.
 */
package benchmark

import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.util.LipsyncLogger

class DecodeFrameLambda(
    private val frameIndex: Int,
    private val videoFrameIndex: Int,
    private val shouldRecycle: Boolean
) {
    suspend operator fun invoke(): DecodedBenchmarkFrame? {
        LipsyncLogger.d(
            "DECODE_PREFETCH",
            "START benchmark frame=$frameIndex videoFrame=$videoFrameIndex thread=${Thread.currentThread().name}"
        )
        // A null from the buffer makes the call return null and skips the READY log.
        val bitmap = AvatarFrameBuffer.getFrame(videoFrameIndex) ?: return null
        LipsyncLogger.d(
            "DECODE_PREFETCH",
            "READY benchmark frame=$frameIndex videoFrame=$videoFrameIndex bitmap=${bitmap.width}x${bitmap.height}"
        )
        // The result is keyed by videoFrameIndex; frameIndex only appears in the logs.
        return DecodedBenchmarkFrame(
            frameIndex = videoFrameIndex,
            bitmap = bitmap,
            shouldRecycle = shouldRecycle
        )
    }
}
