/*
 * Benchmarks the image-processing pipeline and writes tuning values back into
 * LipSyncConfigManager. run() first clears the processor cache and requires a non-empty avatar
 * frame buffer. If sharpening is enabled, it times Wav2lip plus sharpening and decides whether
 * sharpening stays on; otherwise it runs a buffer warm-up. It then collects per-run times, derives
 * target FPS and preload threshold from their average, and returns them as BenchmarkResults. Any
 * failure other than cancellation comes back as a failed Result.
 */
package com.dorlania.lipsyncher.util

import benchmark.runBenchmarkLambda
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * Application job that measures pipeline performance and updates runtime tuning values.
 */
class PipelineBenchmarkJob(private val processor: OptimizedImageProcessor) {
    /**
     * Runs benchmark processing over the prepared frame buffer.
     *
     * Example:
     * ```kotlin
     * val results = PipelineBenchmarkJob(processor).run().getOrThrow()
     * ```
     *
     * @return Benchmark metrics when measurements are completed; if any step fails,
     * a failed Result with the cause, the target FPS left unchanged.
     */
    suspend fun run(): Result<PipelineBenchmark.BenchmarkResults> {
        return try {
            LipsyncLogger.i("PipelineBenchmark", "🚀 Starting pipeline benchmark...")

            LipsyncLogger.d(
                "PipelineBenchmark",
                "🔍 PROCESSOR DEBUG: Received processor instance from LipSyncAPI"
            )

            // Clear any existing cache for benchmarking
            processor.clearCache()

            // The start time is taken after the cache clear, so the total covers the sharpening or
            // warm-up phase as well as the measured runs and can exceed the sum of the per-run
            // times.
            val totalStartTime = System.currentTimeMillis()

            val benchFrames: Int = PipelineBenchmark.measuredBenchmarkRunCount()
            val avatarLoopFrameCount = AvatarFrameBuffer.frameCount
            // An empty buffer throws IllegalStateException here, which the catch below returns as
            // a failed Result.
            check(avatarLoopFrameCount > 0) { "Avatar frame buffer is empty" }
            // runBenchmarkLambda fills this list with per-run durations; the average, minimum and
            // maximum below are all derived from it.
            val processingTimes = mutableListOf<Long>()
            val isSharpeningEnabled = LipSyncConfigManager.isSharpeningEnabled

            LipsyncLogger.d("PipelineBenchmark",
                "🔍 PROCESSOR DEBUG: About to process $benchFrames benchmark frames with injected processor (avatarLoopFrameCount=$avatarLoopFrameCount)"
            )

            // Measure sharpening timings only when sharpening is enabled by config.
            if (isSharpeningEnabled) {
                val (wav2lipTime, sharpeningTime) = PipelineBenchmark.runBenchmarkLoop(processor, includeSharpening = true)
                LipsyncLogger.i("PipelineBenchmark", "Average Wav2lip time: ${wav2lipTime}ms")
                LipsyncLogger.i("PipelineBenchmark", "Average sharpening time: ${sharpeningTime}ms")

                // The combined average must fit a 40 ms budget. For example, 28 + 10 = 38 keeps
                // sharpening on, while 35 + 8 = 43 turns it off. This method only turns sharpening
                // on inside this branch, and the branch runs only when sharpening is already on.
                // So once it is disabled, later runs skip this measurement and never turn it back
                // on.
                if (sharpeningTime + wav2lipTime <= 40) {
                    LipSyncConfigManager.setSharpeningEnabled(true)
                    LipsyncLogger.i("PipelineBenchmark", "Sharpening enabled because average time is ${sharpeningTime + wav2lipTime}ms is less than or equal to 40ms")
                } else {
                    LipSyncConfigManager.setSharpeningEnabled(false)
                    LipsyncLogger.i("PipelineBenchmark", "Sharpening disabled because average time is ${sharpeningTime + wav2lipTime}ms is greater than 40ms")
                }
            } else {
                // Runs the buffer warm-up in place of the sharpening loop, so the measured runs
                // still follow some warm-up.
                PipelineBenchmark.runWarmupFromBuffer()
                LipsyncLogger.i("PipelineBenchmark", "Sharpening benchmark skipped because sharpening is disabled by config")
            }

            // coroutineScope returns only after every child started inside it completes, so
            // processingTimes is read only after all measurements finish.
            coroutineScope {
                runBenchmarkLambda(benchFrames, processor, processingTimes)
            }

            LipsyncLogger.d(
                "PipelineBenchmark",
                "🔍 PROCESSOR DEBUG: Completed processing $benchFrames benchmark frames"
            )

            val totalBenchmarkTime = System.currentTimeMillis() - totalStartTime
            // If the list is empty, average() gives NaN and the elvis defaults report 0 for both
            // min and max.
            val avgProcessingTime = processingTimes.average().toFloat()
            val maxProcessingTime = processingTimes.maxOrNull() ?: 0L
            val minProcessingTime = processingTimes.minOrNull() ?: 0L

            val optimalFps =
                PipelineBenchmark.calculateOptimalFps(avgProcessingTime)

            // Target FPS and preload threshold both come from the same average and are written
            // only on the success path.
            LipSyncConfigManager.setTargetFps(optimalFps)
            LipSyncConfigManager.setPreloadThreshold(
                PipelineBenchmark.calculatePreloadTreshold(avgProcessingTime))


            // Both FPS fields carry the same computed value.
            val results = PipelineBenchmark.BenchmarkResults(
                averageProcessingTimeMs = avgProcessingTime,
                maxProcessingTimeMs = maxProcessingTime,
                minProcessingTimeMs = minProcessingTime,
                configuredTargetFps = optimalFps,
                recommendedFps = optimalFps,
                totalBenchmarkTimeMs = totalBenchmarkTime
            )

            LipsyncLogger.i("PipelineBenchmark", "✅ Benchmark completed:")
            LipsyncLogger.i(
                "PipelineBenchmark",
                "  Average processing time: ${"%.2f".format(avgProcessingTime)}ms"
            )
            LipsyncLogger.i(
                "PipelineBenchmark",
                "  Min/Max processing time: ${minProcessingTime}ms / ${maxProcessingTime}ms"
            )
            LipsyncLogger.i(
                "PipelineBenchmark",
                "  Configured target FPS: $optimalFps"
            )
            LipsyncLogger.i("PipelineBenchmark", "  Total benchmark time: ${totalBenchmarkTime}ms")

            Result.success(results)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LipsyncLogger.e("PipelineBenchmark", "❌ Benchmark failed", e)

            // This reassigns the current value, so a failure leaves targetFps unchanged. The
            // failure goes back to the caller, so getOrThrow() throws it.
            val fallbackFps = LipSyncConfigManager.targetFps
            LipSyncConfigManager.setTargetFps(fallbackFps)


            Result.failure(e)
        }
    }
}
