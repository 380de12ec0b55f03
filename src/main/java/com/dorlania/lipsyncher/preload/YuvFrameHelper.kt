/*
 * Converts YUV_420_888 images and NV21 buffers into JPEG bytes or a normalized float tensor.
 * convertToNv21 repacks the image planes while honouring row and pixel strides. compressToJpeg
 * chains it into compressNv21ToJpeg, which encodes with the platform YuvImage. Both extractTensor
 * methods use the same companion helpers: the source rectangle is clamped to the frame,
 * nearest-neighbour source rows and columns are picked, and each sampled pixel is converted to RGB
 * and stored as three floats in blue, green, red order. The class keeps no state between calls.
 */
package com.dorlania.lipsyncher.preload

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class YuvFrameHelper {
    // Packs a YUV_420_888 image into NV21: the full Y plane followed by interleaved V/U samples.
    fun convertToNv21(image: Image): ByteArray {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format: ${image.format}" }
        val width = image.width
        val height = image.height
        // Holds width*height luma bytes plus half as many chroma bytes; for 640x480 that is 460800
        // bytes.
        val output = ByteArray(width * height * 3 / 2)
        val planes = image.planes

        val yPlane = planes[0]
        // duplicate shares the bytes but has its own position, so the repositioning below leaves
        // the image's buffer position untouched.
        val yBuffer = yPlane.buffer.duplicate()
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        var outputIndex = 0
        // When each row's luma bytes are tightly packed, rows with no padding are copied in a
        // single bulk read.
        if (yPixelStride == 1) {
            if (yRowStride == width) {
                yBuffer.position(0)
                yBuffer.get(output, 0, width * height)
                outputIndex = width * height
            } else {
                // When rows are padded (row stride greater than width), only the first width bytes
                // of each row are copied.
                for (row in 0 until height) {
                    yBuffer.position(row * yRowStride)
                    yBuffer.get(output, outputIndex, width)
                    outputIndex += width
                }
            }
        } else {
            // Sized to end at the row's last sample rather than at a full row stride; for width 4
            // and pixel stride 2 that is 7 bytes.
            val rowBuffer = ByteArray((width - 1) * yPixelStride + 1)
            for (row in 0 until height) {
                yBuffer.position(row * yRowStride)
                yBuffer.get(rowBuffer, 0, rowBuffer.size)
                var sourceIndex = 0
                repeat(width) {
                    output[outputIndex++] = rowBuffer[sourceIndex]
                    sourceIndex += yPixelStride
                }
            }
        }

        val uPlane = planes[1]
        val vPlane = planes[2]
        val uvWidth = width / 2
        val uvHeight = height / 2
        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        // Sized the same way as the luma row buffer; for uvWidth 320 and pixel stride 2 each row
        // read takes 639 bytes.
        val uRow = ByteArray((uvWidth - 1) * uPixelStride + 1)
        val vRow = ByteArray((uvWidth - 1) * vPixelStride + 1)

        for (row in 0 until uvHeight) {
            uBuffer.position(row * uRowStride)
            uBuffer.get(uRow, 0, uRow.size)
            vBuffer.position(row * vRowStride)
            vBuffer.get(vRow, 0, vRow.size)

            var uIndex = 0
            var vIndex = 0
            repeat(uvWidth) {
                // NV21 stores V before U in each interleaved pair.
                output[outputIndex++] = vRow[vIndex]
                output[outputIndex++] = uRow[uIndex]
                uIndex += uPixelStride
                vIndex += vPixelStride
            }
        }

        return output
    }

    fun compressNv21ToJpeg(
        nv21: ByteArray,
        width: Int,
        height: Int,
        quality: Int,
        cropRect: Rect? = null,
    ): ByteArray {
        // Null strides make YuvImage assume tightly packed NV21 rows, which matches what
        // convertToNv21 produces.
        val image = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        image.compressToJpeg(cropRect ?: Rect(0, 0, width, height), quality, stream)
        return stream.toByteArray()
    }

    fun compressToJpeg(image: Image, quality: Int, cropRect: Rect? = null): ByteArray {
        val nv21 = convertToNv21(image)
        return compressNv21ToJpeg(nv21, image.width, image.height, quality, cropRect)
    }

    data class TensorExtractionResult(
        val tensor: FloatArray,
    )

    fun extractTensor(
        image: Image,
        sourceRect: Rect,
        outputWidth: Int,
        outputHeight: Int,
    ): TensorExtractionResult {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format: ${image.format}" }
        /**
         * Reads below use absolute ByteBuffer.get, which does not move the buffer position, so no
         * duplicates are needed here.
         */
        val clampedCrop = clampSourceRect(sourceRect, image.width, image.height)
        val sampledX = sampleIndices(clampedCrop.left, clampedCrop.width(), outputWidth)
        val sampledY = sampleIndices(clampedCrop.top, clampedCrop.height(), outputHeight)
        /**
         * Three interleaved floats per output pixel, written row by row in output order.
         */
        val tensor = FloatArray(outputWidth * outputHeight * 3)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        val uRowStride = uPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vRowStride = vPlane.rowStride
        val vPixelStride = vPlane.pixelStride

        var outputOffset = 0
        for (y in sampledY) {
            val yRowOffset = y * yRowStride
            // Chroma is subsampled by two in both directions, so a pixel at (x, y) uses the chroma
            // sample at (x/2, y/2).
            val uvRow = y / 2
            val uRowOffset = uvRow * uRowStride
            val vRowOffset = uvRow * vRowStride
            for (x in sampledX) {
                val yValue = yBuffer.get(yRowOffset + x * yPixelStride).toInt() and 0xFF
                val uvColumn = x / 2
                val uValue = (uBuffer.get(uRowOffset + uvColumn * uPixelStride).toInt() and 0xFF) - 128
                val vValue = (vBuffer.get(vRowOffset + uvColumn * vPixelStride).toInt() and 0xFF) - 128
                outputOffset = writeYuvPixel(tensor, outputOffset, yValue, uValue, vValue)
            }
        }
        return TensorExtractionResult(tensor)
    }

    fun extractTensorFromNv21(
        nv21: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        sourceRect: Rect,
        outputWidth: Int,
        outputHeight: Int,
    ): TensorExtractionResult {
        val clampedCrop = clampSourceRect(sourceRect, frameWidth, frameHeight)
        val sampledX = sampleIndices(clampedCrop.left, clampedCrop.width(), outputWidth)
        val sampledY = sampleIndices(clampedCrop.top, clampedCrop.height(), outputHeight)
        val tensor = FloatArray(outputWidth * outputHeight * 3)
        val uvOffset = frameWidth * frameHeight
        var outputOffset = 0

        for (y in sampledY) {
            val yRowOffset = y * frameWidth
            // Each NV21 chroma row is frameWidth bytes of VU pairs covering two luma rows.
            val uvRowOffset = uvOffset + (y / 2) * frameWidth
            for (x in sampledX) {
                val yValue = nv21[yRowOffset + x].toInt() and 0xFF
                // Clearing the low bit rounds x down to an even offset, which lands on the pair's
                // V byte; for x = 5 this gives 4, and U follows at 5.
                val uvIndex = uvRowOffset + (x and -2)
                val vValue = (nv21[uvIndex].toInt() and 0xFF) - 128
                val uValue = (nv21[uvIndex + 1].toInt() and 0xFF) - 128
                outputOffset = writeYuvPixel(tensor, outputOffset, yValue, uValue, vValue)
            }
        }
        return TensorExtractionResult(tensor)
    }

    companion object {
        /**
         * Left and top are clamped into [0, size-1] and right and bottom into [1, size]; in a
         * 640x480 frame, (-10, 5, 700, 400) becomes (0, 5, 640, 400). A rectangle whose right or
         * bottom ends up at or before its left or top fails the require.
         */
        private fun clampSourceRect(sourceRect: Rect, frameWidth: Int, frameHeight: Int): Rect {
            val clamped = Rect(
                sourceRect.left.coerceIn(0, frameWidth - 1),
                sourceRect.top.coerceIn(0, frameHeight - 1),
                sourceRect.right.coerceIn(1, frameWidth),
                sourceRect.bottom.coerceIn(1, frameHeight),
            )
            require(clamped.width() > 0 && clamped.height() > 0) { "Invalid source rect: $sourceRect" }
            return clamped
        }

        // Nearest-neighbour source coordinate for each output position.
        private fun sampleIndices(origin: Int, length: Int, count: Int): IntArray {
            return IntArray(count) { index ->
                val sourceIndex = (index.toFloat() * length / count).roundToInt().coerceIn(0, length - 1)
                origin + sourceIndex
            }
        }

        // Converts one YUV sample to RGB and stores it as normalized blue, green, red values.
        private fun writeYuvPixel(
            target: FloatArray,
            offset: Int,
            yValue: Int,
            uValue: Int,
            vValue: Int,
        ): Int {
            // Uses the fixed-point limited-range BT.601 conversion, scaled by 256 with +128 for
            // rounding. Y=16 with zero chroma gives black, and Y=235 gives (65262+128)>>8 = 255
            // for every channel.
            val c = (yValue - 16).coerceAtLeast(0) * 298
            val red = ((c + 409 * vValue + 128) shr 8).coerceIn(0, 255)
            val green = ((c - 100 * uValue - 208 * vValue + 128) shr 8).coerceIn(0, 255)
            val blue = ((c + 516 * uValue + 128) shr 8).coerceIn(0, 255)
            // Each channel is scaled into 0..1 and stored in blue, green, red order.
            target[offset] = blue / 255f
            target[offset + 1] = green / 255f
            target[offset + 2] = red / 255f
            return offset + 3
        }

        const val MOUTH_TARGET_SIZE = 48
    }
}
