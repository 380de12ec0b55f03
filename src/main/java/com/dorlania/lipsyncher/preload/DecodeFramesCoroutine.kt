/*
 * Decodes every video frame of one packaged asset and passes each frame, with its index, to a
 * suspend callback. Setup opens the asset, picks its video track and a decoder, then configures
 * that decoder for one of three output modes: an ImageReader surface, codec output images, or raw
 * output buffers turned into NV21 frames. A loop feeds compressed samples in and drains decoded
 * frames out one at a time until the expected count is reached or the stream ends. The outcome,
 * either timing stats or the first exception, is wrapped in a Result, and every native resource is
 * released afterwards either way.
 */
package com.dorlania.lipsyncher.preload

import android.content.res.AssetFileDescriptor
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.nio.ByteBuffer

/**
 * Decode pipeline that owns the `MediaExtractor` + `MediaCodec` state and
 * hands every decoded frame of the decoder's asset to [callback].
 */
internal class DecodeFramesCoroutine(
    private val decoder: MediaCodecAvatarFrameDecoder,
    private val callback: suspend (frameIndex: Int, frame: DecodedAvatarFrame) -> Unit,
    private val frameCount: Int,
) {
    /**
     * Returns failure for any exception thrown during setup, decoding or the callback; on success
     * the stats report how many frames were actually published.
     */
    suspend fun decode(): Result<AvatarFrameDecoder.DecoderStats> {
        // These are declared outside runCatching so that the cleanup block in also can still reach
        // whatever was created before a failure.
        var assetFd: AssetFileDescriptor? = null
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        var imageReader: ImageReader? = null

        return runCatching {
            // Wall-clock timing of the entire decode pipeline, including IO
            // and codec setup.
            val startTime = System.currentTimeMillis()
            // AssetManager.openFd works only for assets stored uncompressed in the package; for a
            // compressed asset it throws, and the decode returns that failure.
            assetFd = decoder.context.assets.openFd(decoder.assetPath)
            extractor = MediaExtractor().apply {
                // The asset is a slice of the package file, so the offset and length are needed to
                // limit reading to that slice.
                setDataSource(assetFd!!.fileDescriptor, assetFd!!.startOffset, assetFd!!.length)
            }
            val currentExtractor = extractor!!

            val trackIndex = decoder.findVideoTrackIndex(currentExtractor)
            // A negative index means the asset has no video track; require throws
            // IllegalArgumentException, which becomes the failed Result.
            require(trackIndex >= 0) { "No video track found in ${decoder.assetPath}" }
            currentExtractor.selectTrack(trackIndex)

            val inputFormat = currentExtractor.getTrackFormat(trackIndex)
            val mime = checkNotNull(inputFormat.getString(MediaFormat.KEY_MIME)) {
                "Missing mime type for ${decoder.assetPath}"
            }
            // findDecoderForFormat returns null when no installed codec supports the format, and
            // checkNotNull turns that into a failure naming the mime type.
            val resolvedDecoderName = checkNotNull(
                MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(inputFormat),
            ) { "No decoder available for $mime" }
            val selectedMode = decoder.selectPreloadMode(resolvedDecoderName)
            // A colour format hint is looked up only for direct buffer mode; a null hint leaves
            // the decoder on its default output format.
            val directBufferColorFormatHint = if (selectedMode == DecoderModes.DecodeOutputMode.DIRECT_OUTPUT_BUFFER) {
                decoder.selectDirectBufferColorFormat(resolvedDecoderName, mime)
            } else {
                null
            }

            codec = MediaCodec.createByCodecName(resolvedDecoderName)
            val currentCodec = codec!!
            when (selectedMode) {
                DecoderModes.DecodeOutputMode.IMAGE_READER -> {
                    val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
                    val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    // The reader holds at most four images, and each acquired image is closed
                    // right after its callback so that a slot is free for the next frame.
                    imageReader = ImageReader.newInstance(
                        width,
                        height,
                        ImageFormat.YUV_420_888,
                        4,
                    )
                    currentCodec.configure(inputFormat, imageReader!!.surface, null, 0)
                }
                DecoderModes.DecodeOutputMode.IMAGE -> {
                    // Asking for flexible YUV lets getOutputImage return an Image view of each
                    // decoded buffer.
                    inputFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    )
                    currentCodec.configure(inputFormat, null, null, 0)
                }
                DecoderModes.DecodeOutputMode.DIRECT_OUTPUT_BUFFER -> {
                    directBufferColorFormatHint?.let {
                        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, it.toInt())
                    }
                    currentCodec.configure(inputFormat, null, null, 0)
                }
            }
            // start must come after configure; the mode chosen here decides which branch of the
            // drain step below handles each frame.
            currentCodec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var inputEnded = false
            var outputEnded = false
            var decodedFrameCount = 0
            var stats: AvatarFrameDecoder.DecoderStats? = null

            // Each pass of this loop publishes at most one frame; stats is set only on the pass
            // that finds the stream finished, which ends the loop.
            while (stats == null) {
                var framePublished = false
                // This loop alternates between feeding one input sample and polling for one output
                // buffer, and it stops as soon as a frame is handed to the callback or the output
                // ends.
                while (!outputEnded && !framePublished) {
                    when {
                        !inputEnded -> {
                            // The timeout is in microseconds, so this waits up to 10 ms; a
                            // negative index means no buffer is free yet, and the next pass tries
                            // again.
                            val inputIndex = currentCodec.dequeueInputBuffer(10_000L)
                            if (inputIndex >= 0) {
                                val inputBuffer: ByteBuffer = checkNotNull(
                                    currentCodec.getInputBuffer(inputIndex),
                                ) { "Decoder input buffer $inputIndex was null" }
                                val sampleSize = currentExtractor.readSampleData(inputBuffer, 0)
                                // A negative size means the extractor has no samples left, so an
                                // empty buffer carrying the end-of-stream flag is queued, and
                                // input is never fed again.
                                if (sampleSize < 0) {
                                    currentCodec.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        0,
                                        0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    inputEnded = true
                                } else {
                                    currentCodec.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        sampleSize,
                                        currentExtractor.sampleTime,
                                        0,
                                    )
                                    // The extractor is advanced only after its current sample and
                                    // timestamp have been queued.
                                    currentExtractor.advance()
                                }
                            }
                        }
                    }

                    // Other negative results, such as a try-again timeout, match no branch, so the
                    // inner loop simply polls again.
                    val outputIndex = currentCodec.dequeueOutputBuffer(bufferInfo, 10_000L)
                    when {
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            LipsyncLogger.d(
                                "AvatarFrameDecoder",
                                "Decoder output format changed: ${currentCodec.outputFormat}",
                            )
                        }
                        outputIndex >= 0 -> {
                            // The end-of-stream flag can arrive on a buffer that still holds a
                            // frame, so the frame below is still published when its size is
                            // positive.
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputEnded = true
                            }
                            if (bufferInfo.size <= 0) {
                                currentCodec.releaseOutputBuffer(outputIndex, false)
                                // continue re-checks the inner loop condition, which exits at once
                                // if this empty buffer was the end-of-stream marker.
                                continue
                            }

                            when (selectedMode) {
                                DecoderModes.DecodeOutputMode.IMAGE_READER -> {
                                    // Releasing with render set to true sends the frame to the
                                    // ImageReader surface, where it is then acquired as an Image.
                                    currentCodec.releaseOutputBuffer(outputIndex, true)
                                    val acquiredImage = checkNotNull(
                                        decoder.acquireNextImage(imageReader!!),
                                    ) { "Timed out waiting for ImageReader output" }
                                    try {
                                        callback(
                                            decodedFrameCount,
                                            DecodedAvatarFrame.ImageFrame(acquiredImage),
                                        )
                                    } finally {
                                        // The Image is closed when the callback returns, so the
                                        // callback must not keep the frame or its planes
                                        // afterwards.
                                        acquiredImage.close()
                                    }
                                }
                                DecoderModes.DecodeOutputMode.IMAGE -> {
                                    val outputImage = checkNotNull(
                                        currentCodec.getOutputImage(outputIndex),
                                    ) { "Decoder returned null output image" }
                                    try {
                                        callback(
                                            decodedFrameCount,
                                            DecodedAvatarFrame.ImageFrame(outputImage),
                                        )
                                    } finally {
                                        // The Image is closed before its buffer goes back to the
                                        // codec, because the Image is a view of that buffer's
                                        // memory.
                                        outputImage.close()
                                        currentCodec.releaseOutputBuffer(outputIndex, false)
                                    }
                                }
                                DecoderModes.DecodeOutputMode.DIRECT_OUTPUT_BUFFER -> {
                                    val outputBuffer: ByteBuffer = checkNotNull(
                                        currentCodec.getOutputBuffer(outputIndex),
                                    ) { "Decoder returned null output buffer" }
                                    try {
                                        // The conversion reads the current output format because
                                        // the layout may have changed since configure.
                                        val frame = decoder.outputBufferToNv21Frame(
                                            outputBuffer,
                                            bufferInfo,
                                            currentCodec.outputFormat,
                                        )
                                        callback(decodedFrameCount, frame)
                                    } finally {
                                        currentCodec.releaseOutputBuffer(outputIndex, false)
                                    }
                                }
                            }
                            framePublished = true
                        }
                    }
                }

                if (framePublished) {
                    decodedFrameCount += 1
                    // Reaching the expected count ends decoding early, so any further frames are
                    // never pulled; for example, with frameCount 3, the third frame sets this flag
                    // and the next outer pass builds the stats.
                    if (decodedFrameCount >= frameCount) {
                        outputEnded = true
                    }
                    continue
                }

                // Reached only when outputEnded == true and framePublished == false.
                when {
                    // One missing frame is tolerated: with frameCount 120 and 119 decoded, only a
                    // warning is logged and the stats report 119.
                    decodedFrameCount == frameCount - 1 -> {
                        LipsyncLogger.w(
                            "AvatarFrameDecoder",
                            "Decoder produced one fewer frame than metadata reports: " +
                                "decoded=$decodedFrameCount, expected=$frameCount",
                        )
                    }
                    // Any other mismatch, such as 117 of 120 decoded, throws, and runCatching
                    // turns it into a failed Result.
                    decodedFrameCount != frameCount -> {
                        throw IllegalArgumentException("Decoded $decodedFrameCount frames, expected $frameCount")
                    }
                }
                stats = AvatarFrameDecoder.DecoderStats(
                    decodedFrameCount,
                    System.currentTimeMillis() - startTime,
                    resolvedDecoderName,
                    decoder.isHardwareDecoder(resolvedDecoderName),
                    selectedMode.label(),
                )
            }

            // The loop exits only after stats has been assigned, so this assertion always holds
            // here.
            stats!!
        }.also {
            // Release everything that was created; failures during cleanup are ignored.
            imageReader?.let { reader -> runCatching { reader.close() } }
            // stop comes before release, and each runs in its own runCatching so that a stop
            // failure on a codec that never started does not skip release.
            codec?.let { c ->
                runCatching { c.stop() }
                runCatching { c.release() }
            }
            // The extractor is released before the file descriptor it reads from is closed.
            extractor?.let { e -> runCatching { e.release() } }
            assetFd?.let { fd -> runCatching { fd.close() } }
        }
    }
}
