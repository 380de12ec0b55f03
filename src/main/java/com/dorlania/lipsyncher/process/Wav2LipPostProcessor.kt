/*
 * Turns the model's flat float output into a 96x96 bitmap and pastes it back into a video frame.
 * process reads interleaved RGB floats in the 0..1 range and packs them into opaque ARGB pixels.
 * createCompositeBitmap then uses scaleBitmap to stretch that bitmap to the face rectangle and
 * draws it over a mutable copy of the frame. Construction probes the optimized processor once and,
 * if that throws, turns hardware acceleration off in the shared config.
 */
package com.dorlania.lipsyncher.process

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor.Companion.TARGET_IMAGE_SIZE
import com.dorlania.lipsyncher.util.LipsyncLogger

class Wav2LipPostProcessor {

    /**
     * Catches Throwable rather than Exception, so errors such as a failed native load also switch
     * acceleration off instead of escaping the constructor; the probe instance itself is
     * discarded.
     */
    init {
        if (LipSyncConfigManager.isHardwareAccelerationEnabled) {
            try {
                OptimizedImageProcessor()
                LipsyncLogger.d("Wav2LipPostProcessor", "Native optimized image processor initialized successfully")
            } catch (e: Throwable) {
                LipsyncLogger.e("Wav2LipPostProcessor", "Failed to initialize native optimized image processor", e)
                LipSyncConfigManager.setHardwareAcceleration(false)
            }
        }
    }

    companion object {
        /**
         * Uses bilinear filtering; an empty rectangle gives a zero width or height, which makes
         * createScaledBitmap throw.
         */
        fun scaleBitmap(bitmap: Bitmap, rect: Rect): Bitmap {
            val targetWidth = rect.width()
            val targetHeight = rect.height()
            LipsyncLogger.v("Wav2LipPostProcessor", "Scaling model output from 96x96 to ${targetWidth}x$targetHeight")
            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        }
    }

    fun process(outputArray: FloatArray): Bitmap {
        LipsyncLogger.d("Wav2LipPostProcessor", "Processing output array, size: ${outputArray.size}")

        val outputBitmap = Bitmap.createBitmap(TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE, Bitmap.Config.ARGB_8888)
        val intValues = IntArray(TARGET_IMAGE_SIZE * TARGET_IMAGE_SIZE)

        // Validate output array size
        if (outputArray.size != TARGET_IMAGE_SIZE * TARGET_IMAGE_SIZE * 3) {
            // A mismatch is only logged and the loop still runs, so pixels past the array's end
            // turn red and extra values are ignored; the expected size is 96 * 96 * 3 = 27648.
            LipsyncLogger.w("Wav2LipPostProcessor", "Output array size (${outputArray.size}) doesn't match expected size (${TARGET_IMAGE_SIZE * TARGET_IMAGE_SIZE * 3})")
        }

        try {
            // pixelIdx advances row by row with x, so pixel n reads floats 3n to 3n+2; x and y
            // only drive the count.
            var pixelIdx = 0
            for (y in 0 until TARGET_IMAGE_SIZE) {
                for (x in 0 until TARGET_IMAGE_SIZE) {
                    // Output is interleaved RGB per pixel
                    val rIdx = pixelIdx * 3
                    val gIdx = rIdx + 1
                    val bIdx = rIdx + 2

                    if (bIdx < outputArray.size) {
                        // Example: 0.5 * 255 = 127.5 truncates to 127; values above 1 or below 0
                        // clamp to 255 or 0.
                        val r = (outputArray[rIdx] * 255).toInt().coerceIn(0, 255)
                        val g = (outputArray[gIdx] * 255).toInt().coerceIn(0, 255)
                        val b = (outputArray[bIdx] * 255).toInt().coerceIn(0, 255)

                        intValues[pixelIdx] = Color.argb(255, r, g, b)
                    } else {
                        intValues[pixelIdx] = Color.argb(255, 255, 0, 0) // Red for out of bounds
                    }
                    pixelIdx++
                }
            }
        } catch (e: Exception) {
            LipsyncLogger.e("Wav2LipPostProcessor", "Error during bitmap conversion", e)
            // Fill with gray on error
            for (i in intValues.indices) {
                // Any exception turns the whole image mid gray, replacing pixels already written.
                intValues[i] = Color.argb(255, 128, 128, 128)
            }
        }

        // The stride equals the width, so intValues maps one to one onto the bitmap's rows.
        outputBitmap.setPixels(intValues, 0, TARGET_IMAGE_SIZE, 0, 0, TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE)
        LipsyncLogger.d("Wav2LipPostProcessor", "Bitmap conversion completed")

        return outputBitmap
    }

    /**
     * The returned bitmap is new and belongs to the caller; originalFrame and modelOutput are left
     * intact, and on failure an unchanged copy of the frame comes back.
     */
    fun createCompositeBitmap(
        originalFrame: Bitmap,
        modelOutput: Bitmap,
        faceCoordinates: Rect,
        scaleFactors: Pair<Float, Float>
    ): Bitmap {
        LipsyncLogger.d("Wav2LipPostProcessor", "Creating composite bitmap")
        LipsyncLogger.d("Wav2LipPostProcessor", "Original frame: ${originalFrame.width}x${originalFrame.height}")
        LipsyncLogger.d("Wav2LipPostProcessor", "Model output: ${modelOutput.width}x${modelOutput.height}")
        LipsyncLogger.d("Wav2LipPostProcessor", "Face coordinates: $faceCoordinates")
        LipsyncLogger.d("Wav2LipPostProcessor", "Scale factors: ${scaleFactors.first}x${scaleFactors.second}")

        try {
            // Create a copy of the original frame for the composite
            val compositeBitmap = originalFrame.copy(originalFrame.config ?: Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(compositeBitmap)

            // Scale model output to the size of the face rectangle
            val scaledModelOutput = scaleBitmap(modelOutput, faceCoordinates)

            // Create paint for smooth blending
            val paint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
            }

            // Draw the scaled model output directly at face coordinates
            canvas.drawBitmap(
                scaledModelOutput,
                faceCoordinates.left.toFloat(),
                faceCoordinates.top.toFloat(),
                paint
            )

            // Clean up
            if (scaledModelOutput != modelOutput) {
                scaledModelOutput.recycle()
            }

            LipsyncLogger.d("Wav2LipPostProcessor", "Composite bitmap created successfully")
            return compositeBitmap
        } catch (e: Exception) {
            LipsyncLogger.e("Wav2LipPostProcessor", "Error creating composite bitmap", e)
            // This fallback copy is immutable, unlike the bitmap from the success path.
            return originalFrame.copy(originalFrame.config ?: Bitmap.Config.ARGB_8888, false)
        }
    }
}
