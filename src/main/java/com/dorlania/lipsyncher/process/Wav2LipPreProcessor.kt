/*
 * Builds the model input from a face crop. The crop is resized to 96x96, a copy gets its lower
 * half blacked out, and both are laid side by side in a 192x96 bitmap. The loop reads each
 * position from both halves and writes six floats per pixel, masked BGR then original BGR, each
 * divided by 255. All three bitmaps and the tensor are returned together in a ProcessedImage.
 */
package com.dorlania.lipsyncher.process

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.dorlania.lipsyncher.util.LipsyncLogger

class Wav2LipPreProcessor {
    companion object {
        /**
         * Side length of the square model input; Wav2LipPostProcessor also uses it for the output
         * size.
         */
        const val TARGET_IMAGE_SIZE = 96
    }

    fun process(faceBitmap: Bitmap): ProcessedImage {
        LipsyncLogger.d("Wav2LipPreProcessor", "Processing face bitmap: ${faceBitmap.width}x${faceBitmap.height}")

        // Filtering is off, so scaling picks the nearest pixels rather than blending them.
        val resizedOriginal = Bitmap.createScaledBitmap(
            faceBitmap,
            TARGET_IMAGE_SIZE,
            TARGET_IMAGE_SIZE,
            false
        )

        // Create masked version by blacking out lower half
        val maskedBitmap = resizedOriginal.copy(resizedOriginal.config ?: Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(maskedBitmap)
        val blackPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        // With a height of 96 the rectangle covers rows 48 through 95 across the full width.
        canvas.drawRect(
            0f,
            (resizedOriginal.height / 2).toFloat(),
            resizedOriginal.width.toFloat(),
            resizedOriginal.height.toFloat(),
            blackPaint
        )

        val stackedBitmap = Bitmap.createBitmap(
            maskedBitmap.width + resizedOriginal.width,
            maskedBitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val stackedCanvas = Canvas(stackedBitmap)
        stackedCanvas.drawBitmap(maskedBitmap, 0f, 0f, null)
        stackedCanvas.drawBitmap(resizedOriginal, maskedBitmap.width.toFloat(), 0f, null)

        // 2 * 3 * 96 * 96 = 55296 floats, exactly six per pixel of one 96x96 half.
        val inputTensor = FloatArray(2 * 3 * TARGET_IMAGE_SIZE * TARGET_IMAGE_SIZE)
        var idx = 0
        val stackedWidth = stackedBitmap.width
        val stackedHeight = stackedBitmap.height
        val pixels = IntArray(stackedWidth * stackedHeight)
        stackedBitmap.getPixels(pixels, 0, stackedWidth, 0, 0, stackedWidth, stackedHeight)

        // Six values per pixel: masked BGR followed by original BGR
        for (y in 0 until TARGET_IMAGE_SIZE){
            for (x in 0 until TARGET_IMAGE_SIZE){
                val pixel = pixels[y * stackedWidth + x]
                inputTensor[idx++] = Color.blue(pixel) / 255.0f // Channel 0: B
                inputTensor[idx++] = Color.green(pixel) / 255.0f   // Channel 1: G
                inputTensor[idx++] = Color.red(pixel) / 255.0f    // Channel 2: R

                // Adding TARGET_IMAGE_SIZE shifts into the right half, where resizedOriginal was
                // drawn; for x=0, y=1 the masked index is 192 and the original index is 288.
                val originalPixel = pixels[y * stackedWidth + x + TARGET_IMAGE_SIZE]
                inputTensor[idx++] = Color.blue(originalPixel) / 255.0f
                inputTensor[idx++] = Color.green(originalPixel) / 255.0f
                inputTensor[idx++] = Color.red(originalPixel) / 255.0f
            }
        }

        LipsyncLogger.d("Wav2LipPreProcessor", "Preprocessing completed. Input tensor size: ${inputTensor.size}")
        return ProcessedImage(resizedOriginal, maskedBitmap, stackedBitmap, inputTensor)
    }

}
