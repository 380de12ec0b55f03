/*
 * Benchmarks frames 0 until frameCount while keeping their decodes prefetched ahead of the frame
 * being processed. A map of Deferred decodes keyed by frame index is filled by
 * PipelineBenchmark.fillPrefetchWindow, drained one index at a time in order, and refilled from
 * the next index. Each frame's time from PipelineBenchmark.benchmarkFrame is appended to the
 * caller's processingTimes.
 */
package benchmark

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.dorlania.lipsyncher.util.PipelineBenchmark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class RunBenchmarkLambda(
    private val frameCount: Int,
    private val processor: OptimizedImageProcessor,
    private val processingTimes: MutableList<Long>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        LipsyncLogger.d("DECODE_PREFETCH", "BEGIN benchmark frameCount=$frameCount window=5")
        val prefetchedFrames = linkedMapOf<Int, Deferred<DecodedBenchmarkFrame>>()
        // The loop needs index 0 queued here, since a missing key fails at the remove below.
        PipelineBenchmark.fillPrefetchWindow(scope, prefetchedFrames, 0, frameCount)

        try {
            for (frameIndex in 0 until frameCount) {
                // Logs only on every 20th frame: 0, 20, 40 and so on.
                if (frameIndex % 20 == 0) {
                    LipsyncLogger.d("PipelineBenchmark", "🔍 PROCESSOR DEBUG: Processing frame $frameIndex with processor")
                }

                // Removing keeps the map to unconsumed frames; an absent key throws
                // IllegalStateException and exits through the finally block.
                val decodedFrame = prefetchedFrames.remove(frameIndex)
                    ?: error("Missing prefetched benchmark frame $frameIndex")
                LipsyncLogger.d("DECODE_PREFETCH", "AWAIT benchmark frame=$frameIndex")
                val frame = decodedFrame.await()
                    ?: error("Failed to decode benchmark frame $frameIndex")
                LipsyncLogger.d("DECODE_PREFETCH", "CONSUME benchmark frame=${frame.frameIndex}")
                // Refilling after the await and before benchmarking lets later decodes run while
                // this frame is processed.
                PipelineBenchmark.fillPrefetchWindow(scope, prefetchedFrames, frameIndex + 1, frameCount)
                val processingTime = PipelineBenchmark.benchmarkFrame(frame.frameIndex, processor, frame)
                processingTimes.add(processingTime)

                if (LipSyncConfigManager.isSharpeningEnabled) {
                    LipsyncLogger.v("PipelineBenchmark", "Frame $frameIndex processed in ${processingTime}ms this consist of inference time and average sharpening time")
                } else {
                    LipsyncLogger.v("PipelineBenchmark", "Frame $frameIndex processed in ${processingTime}ms this consist of inference time and NEON composition time")
                }
            }
        } finally {
            // Runs on normal end, error or cancellation, so no prefetch outlives the loop.
            PipelineBenchmark.cancelPendingPrefetches(prefetchedFrames)
            LipsyncLogger.d("DECODE_PREFETCH", "END benchmark")
        }
    }
}

/**
 * Runs the prefetching benchmark loop over frameCount frames in this scope, adding each frame's
 * processing time to processingTimes.
 */
suspend fun CoroutineScope.runBenchmarkLambda(
    frameCount: Int,
    processor: OptimizedImageProcessor,
    processingTimes: MutableList<Long>
) = RunBenchmarkLambda(frameCount, processor, processingTimes).invoke(this)
