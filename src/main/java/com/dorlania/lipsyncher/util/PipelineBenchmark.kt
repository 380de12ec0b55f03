/*
 * Times the local lip-sync pipeline and turns the measured cost into a playback FPS, which it
 * writes back to LipSyncConfigManager. runBenchmarkAndConfigureFps drives runBenchmarkLoop. That
 * loop runs untimed warm-up inferences through runWarmup, then times inference plus sharpened
 * compositing over Wav2LipInputBuffer frames and averages each stage; calculateOptimalFps snaps
 * the summed average to a fixed FPS step. Every inference gets the same random noiseBuffer as
 * audio, so only the mouth inputs vary. A second path (benchmarkFrame with fillPrefetchWindow and
 * cancelPendingPrefetches) times single frames whose avatar bitmaps are decoded ahead on
 * Dispatchers.IO into a map the caller holds, and recycles bitmaps flagged as owned.
 */
package com.dorlania.lipsyncher.util

import android.annotation.SuppressLint
import android.graphics.Bitmap
import benchmark.DecodedBenchmarkFrame
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * Pipeline Benchmark
 *
 * Purpose:
 * Measures the real local lip-sync processing pipeline and resolves a recommended FPS
 * from the measured processing time.
 *
 * Scope:
 * - model inference
 * - optional sharpening
 * - composite bitmap generation
 *
 * Out of scope:
 * - playback
 * - mouse/eyes rendering
 * - compression
 * - server communication
 */
@SuppressLint("DefaultLocale")
object PipelineBenchmark {

    /**
     * Inference runs executed before measurement; they are not counted.
     */
    @Volatile
    var benchmarkWarmupRunCount: Int = 3

    /**
     * Number of timed runs per loop. Every reader clamps it to at least 1, so a zero or negative
     * value still gives one run and the averages never divide by zero. It is volatile so a value
     * set from another thread is seen by the next benchmark.
     */
    @Volatile
    var benchmarkMeasuredRunCount: Int = 30

    /**
     * Summary returned to callers. averageProcessingTimeMs is the sum of the two per-stage integer
     * averages, and configuredTargetFps is read from the config after the recommended value has
     * been stored.
     */
    data class BenchmarkResults(
        val averageProcessingTimeMs: Float,
        val maxProcessingTimeMs: Long,
        val minProcessingTimeMs: Long,
        val configuredTargetFps: Float,
        val recommendedFps: Float,
        val totalBenchmarkTimeMs: Long
    )

    /**
     * Mutable ARGB_8888 copy of avatar frame 0, used as the compositing source in
     * runBenchmarkLoop. It is only assigned when sharpening is included, so readers check
     * isInitialized before touching it.
     */
    private lateinit var dummyFrame: Bitmap

    // Random audio features fed to inference during the benchmark.
    private val noiseBuffer = FloatArray(1 * 256 * 5) { Random.nextFloat() * 1.0f - 7.5f }

    /**
     * Runs warm-up using the currently loaded Wav2Lip input buffer.
     */
    internal suspend fun runWarmupFromBuffer() {
        val totalFrames = Wav2LipInputBuffer.frameCount
        // Negative counts clamp to 0, which makes runWarmup return at once without touching the
        // buffer.
        val warmupFrames = benchmarkWarmupRunCount.coerceAtLeast(0)

        runWarmup(totalFrames = totalFrames, warmupFrames = warmupFrames)
    }

    private suspend fun runWarmup(totalFrames: Int, warmupFrames: Int) {
        // This check comes before the empty-buffer test, so zero warm-up runs never throw even
        // when no frames are loaded.
        if (warmupFrames <= 0) {
            return
        }

        if (totalFrames <= 0) {
            throw IllegalStateException("Wav2Lip input buffer is empty")
        }

        // Indices wrap around the buffer: 3 warm-up runs over 2 frames use frames 0, 1, 0.
        // Inference results are discarded, and a missing mouth input aborts the warm-up by
        // throwing.
        repeat(warmupFrames) { index ->
            val frameIndex = index % totalFrames
            val mouthInput = Wav2LipInputBuffer.getMouthInputData(frameIndex)
                ?: throw IllegalStateException("No mouth input for warm-up frame $index")

            Wav2LipHDManager.runInferenceWithPreprocessedDataRaw(
                audioData = noiseBuffer,
                mouthInputData = mouthInput
            )
        }
    }

    /**
     * Times one frame from the start of inference through compositing and returns the total in
     * milliseconds. It returns 0L when inference fails or any exception is thrown, including from
     * the !! lookups on the input buffer. When its shouldRecycle flag is set, the decoded avatar
     * bitmap is recycled in finally, so callers cannot use it after this returns.
     */
    internal suspend fun benchmarkFrame(
        frameIndex: Int,
        imageProcessor: OptimizedImageProcessor,
        decodedFrame: DecodedBenchmarkFrame
    ): Long {
        val shouldRecycleDecodedBitmap = decodedFrame.shouldRecycle
        val avatarBitmap = decodedFrame.bitmap

        try {
            val startMs = System.currentTimeMillis()

            LipsyncLogger.d(
                "DECODE_PREFETCH",
                "INFER benchmark frame=$frameIndex usingDecodedFrame=${decodedFrame.frameIndex}"
            )

            val mouthInput = Wav2LipInputBuffer.getMouthInputData(frameIndex)!!

            val inferenceResult = Wav2LipHDManager.runInferenceWithPreprocessedDataRaw(
                audioData = noiseBuffer,
                mouthInputData = mouthInput
            )
            // Marks the end of inference, so postprocess time is the remainder: start 1000,
            // inference end 1030 and end 1045 give 30ms of inference and 15ms of postprocess.
            val inferenceEndMs = System.currentTimeMillis()

            if (inferenceResult.isFailure) {
                LipsyncLogger.e("PipelineBenchmark", "❌ Wav2Lip inference failed", inferenceResult.exceptionOrNull())
                return 0L
            }

            val modelOutput = inferenceResult.getOrNull()!!

            // Sharpening here follows the live config, whereas runBenchmarkLoop always uses
            // ModelOutput.
            val sharpeningMode = if (LipSyncConfigManager.isSharpeningEnabled) {
                OptimizedImageProcessor.SharpeningMode.ModelOutput
            } else {
                OptimizedImageProcessor.SharpeningMode.None
            }

            // Add debug log for composite creation
            if (frameIndex % 20 == 0) { // Log every 20th frame
                LipsyncLogger.d("PipelineBenchmark", "🔍 COMPOSITE DEBUG: Creating composite bitmap for frame $frameIndex")
            }
            
            val mouthCoordinates = Wav2LipInputBuffer.getMouthCoordinates(frameIndex)!!
            val compositeBitmap = imageProcessor.processEnhancerToCompositeBitmapWithSharpening(
                modelOutput = modelOutput,
                sourceFrame = avatarBitmap,
                mouthCoordinates = mouthCoordinates,
                sharpeningMode = sharpeningMode,
                sharpeningIntensity = LipSyncConfigManager.sharpeningIntensity
            )
            val endMs = System.currentTimeMillis()

            // The processor may return the source bitmap itself. Only a distinct composite is
            // recycled, so the avatar frame is left for the ownership check in finally.
            if (compositeBitmap != avatarBitmap && compositeBitmap.isRecycled.not()) {
                compositeBitmap.recycle()
            }
            
            // Add debug log after composite creation
            if (frameIndex % 20 == 0) { // Log every 20th frame
                LipsyncLogger.d("PipelineBenchmark", "🔍 COMPOSITE DEBUG: Composite benchmark done for frame $frameIndex")
            }

            val totalMs = endMs - startMs
            val inferenceMs = inferenceEndMs - startMs
            val postprocessMs = totalMs - inferenceMs

            LipsyncLogger.d(
                "PipelineBenchmark",
                "Runtime benchmark frame $frameIndex: inference=${inferenceMs}ms, postprocess=${postprocessMs}ms, total=${totalMs}ms"
            )

            return totalMs

        } catch (e: Exception) {
            LipsyncLogger.e("PipelineBenchmark", "❌ Frame processing failed for frame $frameIndex", e)
            return 0L
        } finally {
            // Runs on every exit path, including the early 0L returns, so owned decoded bitmaps
            // are released either way.
            if (
                shouldRecycleDecodedBitmap &&
                avatarBitmap.isRecycled.not()
            ) {
                avatarBitmap.recycle()
            }
        }
    }

    /**
     * Runs warm-up, then times measuredFrames inferences. When includeSharpening is true, it also
     * times the sharpened composite for each successful inference. It returns the integer-average
     * inference and postprocess milliseconds as a pair. A failed inference still adds its time and
     * counts toward the divisor, but adds no postprocess time.
     */
    internal suspend fun runBenchmarkLoop(
        imageProcessor: OptimizedImageProcessor,
        includeSharpening: Boolean
    ): Pair<Long, Long> {
        if (includeSharpening) {
            // Any dummyFrame left from an earlier run is released before it is replaced.
            if (::dummyFrame.isInitialized && dummyFrame.isRecycled.not()) {
                dummyFrame.recycle()
            }

            val firstFrame = AvatarFrameBuffer.getFrame(0)!!
            // A mutable copy is taken so the compositing source does not depend on the buffer's
            // own bitmap staying alive.
            dummyFrame = firstFrame.copy(Bitmap.Config.ARGB_8888, true)

            // In JPEG mode the bitmap from getFrame is treated as owned by the caller and released
            // once copied. This is the same rule prefetchFrameAsync applies through shouldRecycle.
            if (AvatarFrameBuffer.isInJpegMode()) {
                firstFrame.recycle()
            }
        }

        var totalInferenceMs = 0L
        var totalPostprocessMs = 0L

        val availableFrames = Wav2LipInputBuffer.frameCount
        val measuredFrames = benchmarkMeasuredRunCount.coerceAtLeast(1)

        if (availableFrames <= 0) {
            throw IllegalStateException("Wav2Lip input buffer is empty")
        }

        // Warm-up first. Must not count in FPS calculation.
        runWarmup(totalFrames = availableFrames, warmupFrames = benchmarkWarmupRunCount.coerceAtLeast(0))

        // Frame indices wrap: 30 runs over 12 frames use frames 0–11, 0–11, then 0–5.
        repeat(measuredFrames) { index ->
            val frameIndex = index % availableFrames
            val mouthInput = Wav2LipInputBuffer.getMouthInputData(frameIndex)
                ?: throw IllegalStateException("No mouth input for benchmark frame $frameIndex")

            val inferenceStartMs = System.currentTimeMillis()
            val inferenceResult = Wav2LipHDManager.runInferenceWithPreprocessedDataRaw(
                audioData = noiseBuffer,
                mouthInputData = mouthInput
            )
            // Inference time is accumulated whether the call succeeds or fails.
            totalInferenceMs += System.currentTimeMillis() - inferenceStartMs

            if (inferenceResult.isSuccess && includeSharpening) {
                val mouthCoordinates = Wav2LipInputBuffer.getMouthCoordinates(frameIndex)
                    ?: throw IllegalStateException("No mouth coordinates for benchmark frame $frameIndex")

                val postprocessStartMs = System.currentTimeMillis()
                val compositeBitmap = imageProcessor.processEnhancerToCompositeBitmapWithSharpening(
                    modelOutput = inferenceResult.getOrNull()!!,
                    sourceFrame = dummyFrame,
                    mouthCoordinates = mouthCoordinates,
                    sharpeningMode = OptimizedImageProcessor.SharpeningMode.ModelOutput,
                    sharpeningIntensity = LipSyncConfigManager.sharpeningIntensity
                )
                totalPostprocessMs += System.currentTimeMillis() - postprocessStartMs

                if (compositeBitmap != dummyFrame && compositeBitmap.isRecycled.not()) {
                    compositeBitmap.recycle()
                }
            } else if (inferenceResult.isFailure) {
                LipsyncLogger.e("PipelineBenchmark", "❌ Wav2Lip inference failed", inferenceResult.exceptionOrNull())
            }
        }

        // Long division truncates: 900ms of inference over 30 runs gives 30, and 95ms over 30 runs
        // gives 3.
        return totalInferenceMs / measuredFrames to totalPostprocessMs / measuredFrames
    }
    /**
     * Schedules decoding of an avatar frame on Dispatchers.IO so it overlaps
     * with inference running on the benchmark coroutine.
     */
    private fun prefetchFrameAsync(
        scope: CoroutineScope,
        frameIndex: Int
    ): Deferred<DecodedBenchmarkFrame> {
        // The ownership flag and frame count are read on the calling thread at scheduling time. An
        // empty buffer therefore throws here, not inside the async block.
        val recycle = AvatarFrameBuffer.isInJpegMode()
        val total = AvatarFrameBuffer.frameCount

        if (total <= 0) {
            throw IllegalStateException("Avatar frame buffer is empty")
        }

        // Benchmark frame numbers wrap onto the avatar video: frame 25 of a 20-frame buffer
        // decodes video frame 5, while the result keeps frameIndex 25.
        val videoFrameIndex = frameIndex % total

        LipsyncLogger.d(
            "DECODE_PREFETCH",
            "SCHEDULE benchmark frame=$frameIndex videoFrame=$videoFrameIndex recycle=$recycle"
        )

        // A missing frame surfaces as an exception from await, not from this call.
        return scope.async(Dispatchers.IO) {
            val bitmap = AvatarFrameBuffer.getFrame(videoFrameIndex)
                ?: throw IllegalStateException("Avatar frame missing for frame=$frameIndex")

            DecodedBenchmarkFrame(
                frameIndex = frameIndex,
                bitmap = bitmap,
                shouldRecycle = recycle
            )
        }
    }

    /**
     * Schedules decodes for the window from nextFrameToSchedule up to five frames ahead, capped at
     * totalFrames, and skips indices already in the map. With next 8 and total 10, only frames 8
     * and 9 are added. Calling again with the same start schedules nothing new, because entries
     * stay until the caller removes them.
     */
    internal fun fillPrefetchWindow(
        scope: CoroutineScope,
        prefetchedFrames: MutableMap<Int, Deferred<DecodedBenchmarkFrame>>,
        nextFrameToSchedule: Int,
        totalFrames: Int
    ) {
        if (nextFrameToSchedule >= totalFrames) {
            LipsyncLogger.d(
                "DECODE_PREFETCH",
                "SKIP benchmark nextFrame=$nextFrameToSchedule reason=end_of_benchmark"
            )
            return
        }

        val lastFrameToSchedule = minOf(
            nextFrameToSchedule + 5,
            totalFrames
        )

        for (i in nextFrameToSchedule until lastFrameToSchedule) {
            if (prefetchedFrames.containsKey(i)) {
                continue
            }

            prefetchedFrames[i] = prefetchFrameAsync(
                scope = scope,
                frameIndex = i
            )
        }
    }

    /**
     * Unfinished decodes are cancelled. Finished ones are awaited without suspending, and their
     * bitmaps are recycled when flagged as owned. A decode that failed or was cancelled makes
     * await throw; runCatching turns that into null, so the entry is skipped. The map itself is
     * left unchanged.
     */
    internal suspend fun cancelPendingPrefetches(
        prefetchedFrames: Map<Int, Deferred<DecodedBenchmarkFrame>>
    ) {
        for (deferredFrame in prefetchedFrames.values) {
            if (!deferredFrame.isCompleted) {
                LipsyncLogger.d(
                    "DECODE_PREFETCH",
                    "DISPOSE benchmark pending_prefetch=cancel"
                )
                deferredFrame.cancel()
                continue
            }

            val decodedFrame = runCatching {
                deferredFrame.await()
            }.getOrNull() ?: continue

            LipsyncLogger.d(
                "DECODE_PREFETCH",
                "DISPOSE benchmark frame=${decodedFrame.frameIndex} recycle=${decodedFrame.shouldRecycle}"
            )

            if (
                decodedFrame.shouldRecycle &&
                decodedFrame.bitmap.isRecycled.not()
            ) {
                decodedFrame.bitmap.recycle()
            }
        }
    }

    /**
     * Maps an FPS value to the number of frames to preload.
     */
    internal fun calculatePreloadTreshold(fps: Float): Int {
        // Ranges are closed and checked top-down, so a shared bound goes to the earlier branch:
        // 45.0 gives 25, 30.0 gives 10 and 20.0 gives 8. Values above 50, below 0 or NaN fall
        // through to 30.
        val value = fps.toDouble()

        return when {
            value in 45.0..50.0 -> 25
            value in 40.0..45.0 -> 20
            value in 35.0..40.0 -> 15
            value in 30.0..35.0 -> 10
            value in 20.0..30.0 -> 8
            value in 10.0..20.0 -> 5
            value in 0.0..10.0 -> 2
            else -> 30
        }
    }

    /**
     * Uses the same clamp as runBenchmarkLoop, so the reported run count matches the divisor used
     * there.
     */
    internal fun measuredBenchmarkRunCount(): Int = benchmarkMeasuredRunCount.coerceAtLeast(1)

    /**
     * Calculates recommended FPS from the measured average processing time,
     * keeping 25% headroom.
     */
    internal fun calculateOptimalFps(averageProcessingTimeMs: Float): Float {
        // Dividing the average by 0.75 enlarges the per-frame budget, so processing fills only 75%
        // of it. An average of 30ms becomes a 40ms budget, which is 25 FPS and resolves to the 20
        // step. An average of 20ms gives 37.5 FPS, which becomes 30. An average of 0 yields
        // infinity and also resolves to 30.
        val fps = 1_000f / (averageProcessingTimeMs / 0.75f)

        return when {
            // The steps skip 25: anything from 20 up to just under 32 resolves to 20.
            fps >= 32f -> 30f
            fps >= 20f -> 20f
            fps >= 15f -> 15f
            fps >= 10f -> 10f
            fps >= 5f -> 5f
            fps >= 2f -> 2f
            else -> 1f
        }
    }

    /**
     * Runs benchmark and resolves recommended playback FPS.
     */
    suspend fun runBenchmarkAndConfigureFps(
        processor: OptimizedImageProcessor,
        avatarName: String
    ): Result<BenchmarkResults> = withContext(Dispatchers.IO) {
        LipsyncLogger.d("PipelineBenchmark", "🚀 Starting local runtime benchmark")

        try {
            // The total time runs from here through both runBenchmarkLoop calls, warm-ups
            // included.
            val startMs = System.currentTimeMillis()
            val (averageInferenceTimeMs, averagePostprocessTimeMs) = runBenchmarkLoop(
                imageProcessor = processor,
                includeSharpening = true
            )
            // Sum of the two truncated averages from the first loop; this sum alone drives the
            // recommended FPS.
            val averageProcessingTimeMs = averageInferenceTimeMs + averagePostprocessTimeMs
            runBenchmarkLoop(
                imageProcessor = processor,
                includeSharpening = true
            )
            val totalDurationMs = System.currentTimeMillis() - startMs
            val measuredRuns = measuredBenchmarkRunCount().toLong()

            val recommendedFps = calculateOptimalFps(averageProcessingTimeMs.toFloat())
            // Stores the result as the target FPS before it is read back into BenchmarkResults.
            LipSyncConfigManager.setTargetFps(recommendedFps)

            LipsyncLogger.d("PipelineBenchmark", "✅ Local runtime benchmark completed")
            LipsyncLogger.d("PipelineBenchmark", "📊 Avg inference : ${String.format("%d", averageInferenceTimeMs)}ms")
            LipsyncLogger.d("PipelineBenchmark", "📊 Avg  post-process : ${String.format("%d", averagePostprocessTimeMs)}ms")
            LipsyncLogger.d("PipelineBenchmark", "📊 Avg total     : ${String.format("%d", averageProcessingTimeMs)}ms")
            LipsyncLogger.d("PipelineBenchmark", "🎯 Recommended : ${recommendedFps} FPS")
            LipsyncLogger.d("PipelineBenchmark", "🎯 Total time : $totalDurationMs (${measuredRuns}x)")

            Result.success(
                BenchmarkResults(
                    averageProcessingTimeMs = averageProcessingTimeMs.toFloat(),
                    maxProcessingTimeMs = 0L,
                    minProcessingTimeMs = 0L,
                    configuredTargetFps = LipSyncConfigManager.targetFps,
                    recommendedFps = recommendedFps,
                    totalBenchmarkTimeMs = totalDurationMs
                )
            )
        } catch (e: Exception) {
            LipsyncLogger.e("PipelineBenchmark", "❌ Local runtime benchmark failed", e)
            // Any exception from the loops, including an empty input buffer, is returned as a
            // failure instead of being thrown.
            Result.failure(e)
        }
    }
}
