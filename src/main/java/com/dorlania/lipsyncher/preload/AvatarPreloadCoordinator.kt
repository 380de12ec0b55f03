package com.dorlania.lipsyncher.preload

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Queued NV21 frames default to four per worker, which bounds the memory held between decode and
 * compression.
 */
internal class AvatarPreloadCoordinator(
    private val avatarDecoder: AvatarFrameDecoder,
    private val mouthDecoder: AvatarFrameDecoder,
    private val mouthAssetPath: String,
    private val yuvFrameHelper: YuvFrameHelper,
    private val frameStoreWriter: AvatarFrameStoreWriter,
    private val mouthInputStoreWriter: MouthInputStoreWriter,
    private val compressionWorkers: Int = defaultCompressionWorkers,
    private val maxQueuedCompressionTasks: Int = compressionWorkers * 4,
) {

    companion object {
        /**
         * Cores minus two, clamped to 3..6: 8 cores give 6, 4 give 3, 16 give 6.
         */
        private val defaultCompressionWorkers =
            (Runtime.getRuntime().availableProcessors() - 2).coerceIn(3, 6)
    }

    /**
     * Runs on IO, and any failure, including a frame count mismatch, comes back as a failed
     * Result.
     */
    suspend fun preload(): Result<AvatarPreloadResult> = withContext(Dispatchers.IO) {
        runCatching {
            // Both stores are prepared before either fill begins, so a prepare failure needs no
            // abort.
            val metadata = frameStoreWriter.prepare().getOrThrow()

            mouthInputStoreWriter.prepare().getOrThrow()

            frameStoreWriter.beginExternalFill()
            mouthInputStoreWriter.beginExternalFill()
            try {
                val avatarStats = decodeAvatarFrames(metadata)
                // The mouth asset must have exactly the avatar's unique frame count.
                val mouthStats = decodeMouthFrames(metadata.uniqueFrameCount)

                // Commits happen only after both decodes succeed, and a failure in either aborts
                // both stores.
                frameStoreWriter.commitExternalFill()
                mouthInputStoreWriter.commitExternalFill()

                AvatarPreloadResult(
                    decodedFrames = avatarStats.decodedFrames,
                    elapsedMs = avatarStats.elapsedMs + mouthStats.elapsedMs,
                    decoderName = avatarStats.decoderName,
                    usedHardwareDecoder = avatarStats.usedHardwareDecoder || mouthStats.usedHardwareDecoder,
                    preloadMode = avatarStats.preloadMode,
                    usedFallback = false,
                )
            } catch (throwable: Throwable) {
                // Abort runs for every throwable, which is then rethrown for runCatching to return
                // as a failure.
                frameStoreWriter.abortExternalFill()
                mouthInputStoreWriter.abortExternalFill()
                throw throwable
            }
        }
    }

    // Decodes the avatar frames and compresses them to JPEG on a bounded pool of workers.
    private suspend fun decodeAvatarFrames(
        metadata: AvatarFrameStoreMetadata,
    ): AvatarFrameDecoder.DecoderStats = coroutineScope {
        // Bounded queue: send suspends when it is full, so decoding waits on compression. For
        // example, 4 workers give 16 queued frames.
        val pendingFrames = Channel<Pair<Int, DecodedAvatarFrame.Nv21Frame>>(maxQueuedCompressionTasks)
        val workers = List(compressionWorkers) {
            launch(Dispatchers.Default) {
                // Each worker drains until the channel is closed and empty, and frames can finish
                // out of order, so each write goes by its index.
                for ((index, frame) in pendingFrames) {
                    val output = ByteArrayOutputStream()
                    YuvImage(frame.nv21, ImageFormat.NV21, frame.width, frame.height, null)
                        .compressToJpeg(Rect(0, 0, frame.width, frame.height), 90, output)
                    frameStoreWriter.writeJpegFrame(index, output.toByteArray())
                }
            }
        }
        val stats = try {
            // Only Nv21Frame is accepted here, and any other type fails the whole decode.
            avatarDecoder.decodeAll(metadata.uniqueFrameCount) { index, frame ->
                val nv21Frame = frame as? DecodedAvatarFrame.Nv21Frame
                    ?: error("Unsupported decoded frame type: ${frame::class.java.name}")
                pendingFrames.send(index to nv21Frame)
            }.getOrThrow()
        } finally {
            // Closing ends the workers' loops once the queue drains. Without it, joinAll would
            // never return after a successful decode.
            pendingFrames.close()
        }
        // Waits so every JPEG is written before the fill is committed.
        workers.joinAll()
        stats
    }

    // Uses the image crop rect when one is set, otherwise the whole frame.
    private fun mouthSourceRect(frame: DecodedAvatarFrame): Rect {
        // Only ImageFrame carries a crop rect, and an NV21 frame always uses its full size.
        if (frame is DecodedAvatarFrame.ImageFrame) {
            val cropRect = frame.image.cropRect
            if (!cropRect.isEmpty) {
                return Rect(cropRect)
            }
            return Rect(0, 0, frame.width, frame.height)
        }
        return Rect(0, 0, frame.width, frame.height)
    }

    private suspend fun decodeMouthFrames(expectedFrameCount: Int): AvatarFrameDecoder.DecoderStats {
        // The count is checked before decoding, so a mismatched asset fails before any tensor is
        // written.
        val decodedCount = mouthDecoder.getFrameCount().getOrElse { throwable ->
            throw IllegalStateException(
                "Unable to read required mouth asset metadata: $mouthAssetPath",
                throwable,
            )
        }
        require(decodedCount == expectedFrameCount) {
            "Mouth asset $mouthAssetPath has $decodedCount frames, expected $expectedFrameCount"
        }
        val stats = mouthDecoder.decodeAll(
            expectedFrameCount = expectedFrameCount,
            onFrameDecoded = { index, frame ->
                val tensor = frameToTensor(frame, mouthSourceRect(frame))
                mouthInputStoreWriter.writeMouthTensor(index, tensor)
            },
        ).getOrElse { throwable ->
            throw IllegalStateException(
                "Failed to decode required mouth asset: $mouthAssetPath",
                throwable,
            )
        }
        // Checked again because decodeAll may deliver fewer frames than expected.
        require(stats.decodedFrames == expectedFrameCount) {
            "Mouth asset $mouthAssetPath decoded ${stats.decodedFrames} frames, expected $expectedFrameCount"
        }
        return stats
    }

    /**
     * Samples the bounds region down to a 48x48 tensor.
     */
    private fun frameToTensor(frame: DecodedAvatarFrame, bounds: Rect): FloatArray {
        return when (frame) {
            is DecodedAvatarFrame.ImageFrame ->
                yuvFrameHelper.extractTensor(
                    frame.image,
                    bounds,
                    48,
                    48,
                ).tensor
            is DecodedAvatarFrame.Nv21Frame ->
                yuvFrameHelper.extractTensorFromNv21(
                    frame.nv21,
                    frame.width,
                    frame.height,
                    bounds,
                    48,
                    48,
                ).tensor
            else -> error("Unsupported decoded frame type: ${frame::class.java.name}")
        }
    }

}
