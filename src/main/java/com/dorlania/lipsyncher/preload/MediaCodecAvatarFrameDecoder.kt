/*
 * Decodes a video asset from the app's assets with MediaExtractor and MediaCodec on the IO
 * dispatcher. getFrameCount runs a full decode only to count output buffers that hold data.
 * decodeAll hands this instance, the callback and the expected count to DecodeFramesCoroutine and
 * returns its result. The internal helpers keep no state: they find the video track, judge codec
 * names, choose a YUV420 color format, poll an ImageReader and turn a raw output buffer into a
 * tightly packed NV21 frame. getFrameCount releases the codec and extractor in a finally block
 * whether decoding succeeds or throws.
 */
package com.dorlania.lipsyncher.preload

import android.content.Context
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import decoding.PreloadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.util.Locale

internal class MediaCodecAvatarFrameDecoder(
    internal val context: Context,
    internal val assetPath: String
) : AvatarFrameDecoder {
    override suspend fun decodeAll(
        expectedFrameCount: Int,
        onFrameDecoded: suspend (frameIndex: Int, frame: DecodedAvatarFrame) -> Unit
    ): Result<AvatarFrameDecoder.DecoderStats> = withContext(Dispatchers.IO) {
        DecodeFramesCoroutine(this@MediaCodecAvatarFrameDecoder, onFrameDecoded, expectedFrameCount).decode()
    }

    override suspend fun getFrameCount(): Result<Int> = withContext(Dispatchers.IO) {
        // Any exception, including the error() calls for a missing track or MIME, becomes
        // Result.failure, and the finally block still runs first.
        runCatching {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null

            try {
                // use closes the asset descriptor once setDataSource has read it.
                context.assets.openFd(assetPath).use { extractor.setDataSource(it) }
                // A -1 index, meaning no track with a video/ MIME, is turned into an error.
                val trackIndex = findVideoTrackIndex(extractor).takeIf { it >= 0 }
                    ?: error("Missing video track: $assetPath")
                extractor.selectTrack(trackIndex)
                val format = extractor.getTrackFormat(trackIndex)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: error("Missing decoder MIME")
                codec = MediaCodec.createDecoderByType(mime).apply {
                    // The flexible YUV420 output request must be set on the format before
                    // configure reads it.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    configure(format, null, null, 0)
                    start()
                }

                var frameIndex = 0
                // The 10 ms timeout on both dequeue calls lets each pass go on to drain output
                // even when no input buffer is free.
                val timeoutUs = 10_000L
                var inputEnded = false

                // Exits only once an output buffer carries the end-of-stream flag. Once the
                // end-of-stream input is queued, no further input is fed.
                while (true) {
                    // After the end-of-stream input is queued, -1 skips the input block, so each
                    // pass only drains output.
                    val inputIndex = if (inputEnded) -1 else codec.dequeueInputBuffer(timeoutUs)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex) ?: continue
                        inputBuffer.clear()
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // readSampleData returns a negative size at the end of the track, so an
                        // empty buffer carrying the end-of-stream flag is queued instead.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            val presentationTimeUs = extractor.sampleTime
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0)
                            extractor.advance()
                        }
                    }

                    val bufferInfo = MediaCodec.BufferInfo()
                    val outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
                    when {
                        outputIndex >= 0 -> {
                            // Only buffers with data are counted, so three frames followed by an
                            // empty end-of-stream buffer give a count of 3.
                            if (bufferInfo.size > 0) {
                                frameIndex++
                            }
                            // The codec was configured without a surface, so the buffer is
                            // released with render set to false.
                            codec.releaseOutputBuffer(outputIndex, false)
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                break
                            }
                        }

                        // A format change needs no action here, and other negative codes such as
                        // try-again-later fall through, so the loop keeps polling.
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    }
                }
                frameIndex
            } finally {
                // Errors from stop or release are swallowed, so the extractor is still released
                // and an earlier exception is not replaced.
                codec?.runCatching {
                    stop()
                    release()
                }
                extractor.release()
            }
        }
    }

    // Polls the reader for up to 250 ms before giving up.
    internal fun acquireNextImage(reader: ImageReader): Image? {
        // With a 4 ms sleep between attempts, the 250 ms deadline allows roughly 62 polls before
        // null is returned.
        val deadline = SystemClock.elapsedRealtime() + 250L
        while (SystemClock.elapsedRealtime() < deadline) {
            val image = reader.acquireNextImage()
            if (image != null) {
                return image
            }
            SystemClock.sleep(4L)
        }
        return null
    }

    internal fun findVideoTrackIndex(extractor: MediaExtractor): Int {
        // The first track whose MIME starts with video/ is chosen, and -1 is returned when there
        // is none.
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("video/")) {
                return index
            }
        }
        return -1
    }

    // Software codecs carry "google", "android" or "software" in their names.
    internal fun isHardwareDecoder(codecName: String): Boolean {
        // Locale.ROOT keeps the lowercasing from depending on the device locale.
        val lowerName = codecName.lowercase(Locale.ROOT)
        return !lowerName.contains("google") &&
            !lowerName.contains("android") &&
            !lowerName.contains("software")
    }

    // Picks the first YUV420 layout the codec supports, preferring semi-planar.
    internal fun selectDirectBufferColorFormat(codecName: String, mime: String): Int? {
        // Returns null when no codec has this exact name, or when getCapabilitiesForType throws
        // for the MIME.
        val codecInfo = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .firstOrNull { it.name == codecName } ?: return null
        val supportedFormats = runCatching {
            codecInfo.getCapabilitiesForType(mime).colorFormats.toSet()
        }.getOrNull() ?: return null
        // The order of the list sets the preference, and null is returned when the codec supports
        // none of the four formats.
        return listOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
        ).firstOrNull { it in supportedFormats }
    }

    /**
     * Returns DIRECT_OUTPUT_BUFFER whatever the codec name.
     */
    internal fun selectPreloadMode(codecName: String): PreloadMode = PreloadMode.DIRECT_OUTPUT_BUFFER

    // Copies the cropped Y plane, then writes chroma interleaved as V/U (NV21).
    internal fun outputBufferToNv21Frame(
        outputBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
        outputFormat: MediaFormat
    ): DecodedAvatarFrame.Nv21Frame {
        // Width, height and color format are required, and a missing key throws.
        val frameWidth = (if (outputFormat.containsKey(MediaFormat.KEY_WIDTH)) outputFormat.getInteger(MediaFormat.KEY_WIDTH) else null)
            ?: error("Decoder output format missing width")
        val frameHeight = (if (outputFormat.containsKey(MediaFormat.KEY_HEIGHT)) outputFormat.getInteger(MediaFormat.KEY_HEIGHT) else null)
            ?: error("Decoder output format missing height")
        // The crop keys are optional and default to the full frame. Right and bottom are
        // inclusive, so a crop of 0..1919 gives a width of 1920.
        val cropLeft = (if (outputFormat.containsKey("crop-left")) outputFormat.getInteger("crop-left") else null) ?: 0
        val cropTop = (if (outputFormat.containsKey("crop-top")) outputFormat.getInteger("crop-top") else null) ?: 0
        val cropRight = (if (outputFormat.containsKey("crop-right")) outputFormat.getInteger("crop-right") else null)
            ?: (frameWidth - 1)
        val cropBottom = (if (outputFormat.containsKey("crop-bottom")) outputFormat.getInteger("crop-bottom") else null)
            ?: (frameHeight - 1)
        // coerceAtLeast(1) keeps the sizes positive even if the crop values are inverted.
        val outputWidth = (cropRight - cropLeft + 1).coerceAtLeast(1)
        val outputHeight = (cropBottom - cropTop + 1).coerceAtLeast(1)
        val yStride = (if (outputFormat.containsKey(MediaFormat.KEY_STRIDE)) outputFormat.getInteger(MediaFormat.KEY_STRIDE) else null)
            ?: frameWidth
        val sliceHeight = (if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else null)
            ?: frameHeight
        // The stride is never taken below the frame width, and a slice height of zero or less
        // falls back to the frame height.
        val yStrideSafe = yStride.coerceAtLeast(frameWidth)
        val sliceHeightSafe = sliceHeight.takeIf { it > 0 } ?: frameHeight
        val colorFormat = (if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) else null)
            ?: error("Decoder output format missing color-format")
        val startOffset = bufferInfo.offset
        // Luma plus half-size chroma: a 1920x1080 crop needs 3,110,400 bytes. With odd sizes the
        // chroma loops write fewer bytes, and the tail stays zero.
        val output = ByteArray(outputWidth * outputHeight * 3 / 2)

        var outIndex = 0
        // Luma is copied row by row so stride padding is skipped. With a stride of 2048, row 1
        // starts at offset + 2048 + cropLeft.
        for (row in 0 until outputHeight) {
            var sourceIndex = startOffset + (cropTop + row) * yStrideSafe + cropLeft
            repeat(outputWidth) {
                output[outIndex++] = outputBuffer.get(sourceIndex++)
            }
        }

        when (colorFormat) {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar -> {
                // In planar layouts, U starts after stride times slice-height luma bytes, and V
                // starts after a U plane of half the stride by half the slice height.
                val uvWidth = outputWidth / 2
                val uvHeight = outputHeight / 2
                val uvRowStride = yStrideSafe / 2
                val uPlaneOffset = startOffset + yStrideSafe * sliceHeightSafe
                val vPlaneOffset = uPlaneOffset + (uvRowStride * (sliceHeightSafe / 2))
                val uvStartX = cropLeft / 2
                val uvStartY = cropTop / 2

                for (row in 0 until uvHeight) {
                    val uRowBase = uPlaneOffset + (uvStartY + row) * uvRowStride + uvStartX
                    val vRowBase = vPlaneOffset + (uvStartY + row) * uvRowStride + uvStartX
                    repeat(uvWidth) { column ->
                        output[outIndex++] = outputBuffer.get(vRowBase + column)
                        output[outIndex++] = outputBuffer.get(uRowBase + column)
                    }
                }
            }

            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar -> {
                val uvWidth = outputWidth / 2
                val uvHeight = outputHeight / 2
                // In semi-planar layouts the interleaved UV plane shares the luma row stride, and
                // each chroma pair takes 2 bytes, hence uvStartX * 2.
                val uvPlaneOffset = startOffset + yStrideSafe * sliceHeightSafe
                val uvStartX = cropLeft / 2
                val uvStartY = cropTop / 2

                for (row in 0 until uvHeight) {
                    var sourceIndex = uvPlaneOffset + (uvStartY + row) * yStrideSafe + uvStartX * 2
                    repeat(uvWidth) {
                        // The source pairs are U then V, and they are swapped when written.
                        val u = outputBuffer.get(sourceIndex++)
                        val v = outputBuffer.get(sourceIndex++)
                        output[outIndex++] = v
                        output[outIndex++] = u
                    }
                }
            }

            else -> error("Unsupported direct output buffer color format: $colorFormat")
        }

        // The width and height are the cropped size, not the coded size.
        return DecodedAvatarFrame.Nv21Frame(output, outputWidth, outputHeight)
    }
}
