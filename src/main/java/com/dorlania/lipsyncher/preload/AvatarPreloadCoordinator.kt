/*
 * Preloads an avatar by decoding its video frames into a JPEG frame store and its mouth-asset
 * frames into float tensors for a mouth input store. preload prepares both stores, opens a fill on
 * each, and decodes avatar frames and then mouth frames. It commits both fills only after both
 * decodes finish. Any throwable aborts both fills and is rethrown, so it ends up as a failed
 * Result. The avatar metadata's unique frame count sets how many mouth frames must exist.
 */
package com.dorlania.lipsyncher.preload

import android.graphics.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal class AvatarPreloadCoordinator(
    internal val avatarDecoder: AvatarFrameDecoder,
    private val mouthDecoder: AvatarFrameDecoder,
    private val mouthAssetPath: String,
    internal val yuvFrameHelper: YuvFrameHelper,
    internal val frameStoreWriter: AvatarFrameStoreWriter,
    internal val mouthInputStoreWriter: MouthInputStoreWriter,
    internal val compressionWorkers: Int = defaultCompressionWorkers,
    internal val maxQueuedCompressionTasks: Int = compressionWorkers * 4,
) {

    companion object {
        /**
         * Keeps two processors free but clamps the worker count to between three and six: 8 cores
         * gives 6, and 4 cores gives 2, which is raised to 3.
         */
        private val defaultCompressionWorkers =
            (Runtime.getRuntime().availableProcessors() - 2).coerceIn(3, 6)
    }

    /**
     * Runs on Dispatchers.IO, and runCatching turns any thrown failure into Result.failure instead
     * of letting it propagate.
     */
    suspend fun preload(): Result<AvatarPreloadResult> = withContext(Dispatchers.IO) {
        runCatching {
            val metadata = frameStoreWriter.prepare().getOrThrow()

            // The mouth store is prepared before either fill begins, so if preparation fails there
            // is no open fill to abort.
            mouthInputStoreWriter.prepare().getOrThrow()

            frameStoreWriter.beginExternalFill()
            mouthInputStoreWriter.beginExternalFill()
            try {
                val avatarStats = decodeAvatarFrames(metadata)
                // Mouth decoding starts only after all avatar frames are done, and it must match
                // the unique frame count rather than the total frame count.
                val mouthStats = decodeMouthFrames(metadata.uniqueFrameCount)

                // Both commits wait until both decodes have succeeded, so neither store commits
                // while the other is still only partly filled.
                frameStoreWriter.commitExternalFill()
                mouthInputStoreWriter.commitExternalFill()

                // Elapsed time is the sum of both decodes, and hardware use is true if either
                // decoder used it. Frame count, decoder name and mode come from the avatar decode
                // alone.
                AvatarPreloadResult(
                    decodedFrames = avatarStats.decodedFrames,
                    elapsedMs = avatarStats.elapsedMs + mouthStats.elapsedMs,
                    decoderName = avatarStats.decoderName,
                    usedHardwareDecoder = avatarStats.usedHardwareDecoder || mouthStats.usedHardwareDecoder,
                    preloadMode = avatarStats.preloadMode,
                    usedFallback = false,
                )
            } catch (throwable: Throwable) {
                // Both fills are aborted on any failure, including one raised by a commit, before
                // the throwable is rethrown to runCatching.
                frameStoreWriter.abortExternalFill()
                mouthInputStoreWriter.abortExternalFill()
                throw throwable
            }
        }
    }

    // Decodes the avatar frames and compresses them to JPEG on a bounded pool of workers; a decode
    // one frame short fills the last frame from the one before it.
    internal suspend fun decodeAvatarFrames(
        metadata: AvatarFrameStoreMetadata,
    ): AvatarFrameDecoder.DecoderStats = coroutineScope {
        with(PreloadFramesJob(this@AvatarPreloadCoordinator, metadata)) { preloadFrames() }
    }

    internal fun writeJpegFrame(index: Int, nv21: ByteArray, width: Int, height: Int, jpegQuality: Int) {
        // Compresses the NV21 bytes to JPEG at the given quality and stores the result at the same
        // index.
        frameStoreWriter.writeJpegFrame(index, yuvFrameHelper.compressNv21ToJpeg(nv21, width, height, jpegQuality))
    }

    // Uses the image crop rect when one is set, otherwise the whole frame.
    internal fun mouthSourceRect(frame: DecodedAvatarFrame): Rect {
        if (frame is DecodedAvatarFrame.ImageFrame) {
            val cropRect = frame.image.cropRect
            if (!cropRect.isEmpty) {
                // Returns a copy, so later changes to the Image's crop rect do not alter the
                // bounds that were handed out.
                return Rect(cropRect)
            }
            return Rect(0, 0, frame.width, frame.height)
        }
        return Rect(0, 0, frame.width, frame.height)
    }

    internal suspend fun decodeMouthFrames(expectedFrameCount: Int): AvatarFrameDecoder.DecoderStats {
        // If the count cannot be read, the error becomes an IllegalStateException that names the
        // asset path and keeps the cause.
        val decodedCount = mouthDecoder.getFrameCount().getOrElse { throwable ->
            throw IllegalStateException(
                "Unable to read required mouth asset metadata: $mouthAssetPath",
                throwable,
            )
        }
        // Fails with IllegalArgumentException before any frame is decoded when the counts differ;
        // for example, 120 mouth frames against 125 expected fails at once.
        require(decodedCount == expectedFrameCount) {
            "Mouth asset $mouthAssetPath has $decodedCount frames, expected $expectedFrameCount"
        }
        val stats = mouthDecoder.decodeAll(
            expectedFrameCount = expectedFrameCount,
            onFrameDecoded = { index, frame ->
                val tensor = frameToTensor(frame, mouthSourceRect(frame))
                mouthInputStoreWriter.writeTensor(index, tensor)
            },
        ).getOrElse { throwable ->
            throw IllegalStateException(
                "Failed to decode required mouth asset: $mouthAssetPath",
                throwable,
            )
        }
        // Checked again after decoding, in case the decoder delivered a different number of frames
        // than it was asked for.
        require(stats.decodedFrames == expectedFrameCount) {
            "Mouth asset $mouthAssetPath decoded ${stats.decodedFrames} frames, expected $expectedFrameCount"
        }
        return stats
    }

    internal fun frameToTensor(frame: DecodedAvatarFrame, bounds: Rect): FloatArray {
        // Both supported subtypes are scaled to a MOUTH_TARGET_SIZE square. Any other subtype
        // raises IllegalStateException through error.
        return when (frame) {
            is DecodedAvatarFrame.ImageFrame ->
                yuvFrameHelper.extractTensor(
                    frame.image,
                    bounds,
                    YuvFrameHelper.MOUTH_TARGET_SIZE,
                    YuvFrameHelper.MOUTH_TARGET_SIZE,
                ).tensor
            is DecodedAvatarFrame.Nv21Frame ->
                yuvFrameHelper.extractTensorFromNv21(
                    frame.nv21,
                    frame.width,
                    frame.height,
                    bounds,
                    YuvFrameHelper.MOUTH_TARGET_SIZE,
                    YuvFrameHelper.MOUTH_TARGET_SIZE,
                ).tensor
            else -> error("Unsupported decoded frame type: ${frame::class.java.name}")
        }
    }

}
