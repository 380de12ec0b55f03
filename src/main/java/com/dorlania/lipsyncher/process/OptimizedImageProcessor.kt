package com.dorlania.lipsyncher.process

import android.graphics.Bitmap
import android.graphics.Rect
import com.dorlania.imageprocessor.NativeImageProcessor
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor.Companion.TARGET_IMAGE_SIZE
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlin.math.sqrt

/**
 * Composites the model's mouth output (interleaved RGB floats, 0..1) into a copy of an avatar
 * frame. With hardware acceleration on it uses NativeImageProcessor, and building it loads the
 * native library (a missing library throws, which Wav2LipPostProcessor's probe catches to turn
 * acceleration off). With acceleration off, or when the native probe reports no capability, it
 * uses Wav2LipPostProcessor's Kotlin path.
 */
class OptimizedImageProcessor {

    enum class SharpeningMode {
        None,
        ModelOutput,
    }

    private val nativeProcessor: NativeImageProcessor? =
        if (LipSyncConfigManager.isHardwareAccelerationEnabled) {
            NativeImageProcessor().takeIf { it.initialize() }
        } else {
            null
        }

    private val kotlinProcessor by lazy { Wav2LipPostProcessor() }

    /**
     * The sharpened output, reused from call to call; each call consumes it before returning.
     */
    private var sharpenBuffer: FloatArray? = null

    /**
     * Returns a new bitmap, owned by the caller, with the model output scaled into mouthCoordinates;
     * sourceFrame is left unchanged. ModelOutput mode first sharpens the output with an unsharp mask
     * of the given intensity (0 leaves it as it is).
     */
    fun processEnhancerToCompositeBitmapWithSharpening(
        modelOutput: FloatArray,
        sourceFrame: Bitmap,
        mouthCoordinates: Rect,
        sharpeningMode: SharpeningMode,
        sharpeningIntensity: Float,
    ): Bitmap {
        val output = if (sharpeningMode == SharpeningMode.ModelOutput && sharpeningIntensity > 0f) {
            sharpen(modelOutput, sharpeningIntensity)
        } else {
            modelOutput
        }
        nativeProcessor?.let { native ->
            val configured = LipSyncConfigManager.maxPostProcessingThreads
            val threads = if (configured > 0) configured else Runtime.getRuntime().availableProcessors()
            return native.processEnhancerToCompositeBitmap(output, sourceFrame, mouthCoordinates, threads)
        }
        val mouthBitmap = kotlinProcessor.process(output)
        val scale = Pair(mouthCoordinates.width() / TARGET_IMAGE_SIZE.toFloat(), mouthCoordinates.height() / TARGET_IMAGE_SIZE.toFloat())
        val composite = kotlinProcessor.createCompositeBitmap(sourceFrame, mouthBitmap, mouthCoordinates, scale)
        mouthBitmap.recycle()
        return composite
    }

    /**
     * Unsharp mask per channel over the square RGB image: v + intensity * (v - mean of its 3x3
     * neighbourhood), clamped to 0..1.
     */
    private fun sharpen(values: FloatArray, intensity: Float): FloatArray {
        val side = sqrt(values.size / 3.0).toInt()
        if (side * side * 3 != values.size) {
            LipsyncLogger.w("OptimizedImageProcessor", "Output of ${values.size} floats is not square RGB; not sharpened")
            return values
        }
        val result = sharpenBuffer?.takeIf { it.size == values.size } ?: FloatArray(values.size)
        sharpenBuffer = result
        for (y in 0 until side) {
            for (x in 0 until side) {
                for (c in 0 until 3) {
                    var sum = 0f
                    var count = 0
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            val ny = y + dy
                            val nx = x + dx
                            if (ny in 0 until side && nx in 0 until side) {
                                sum += values[(ny * side + nx) * 3 + c]
                                count++
                            }
                        }
                    }
                    val index = (y * side + x) * 3 + c
                    val value = values[index]
                    result[index] = (value + intensity * (value - sum / count)).coerceIn(0f, 1f)
                }
            }
        }
        return result
    }

    /**
     * Drops the reused sharpening buffer.
     */
    fun clearCache() {
        sharpenBuffer = null
    }
}
