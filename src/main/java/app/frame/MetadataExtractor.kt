package app.frame

import android.content.Context
import android.media.MediaMetadataRetriever
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Extracts video metadata (frame count, frame rate, dimensions) from the
 * bundled video asset.
 *
 * The stored frame count is twice the unique frame count read from the video.
 * The frame rate falls back to the LipSyncConfigManager target fps if the
 * container doesn't include it.
 *
 * The results are stored in AvatarFrameBuffer companion fields.
 */
internal class MetadataExtractor(private val context: Context) {
    /**
     * Writes its results into the AvatarFrameBuffer companion fields. A width or height that can't
     * be read leaves the old dimension values in place.
     */
    suspend fun extract(): Result<Boolean> {
        // MediaMetadataRetriever reads video metadata without decoding frames.
        val retriever = MediaMetadataRetriever()
        return try {
            // Open the bundled video from assets
            context.assets.openFd(AvatarFrameBuffer.videoFileName)
                .use { afd ->
                    retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)

                    val metadataCount =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                            ?.toIntOrNull()

                    if (metadataCount != null) {
                        AvatarFrameBuffer.uniqueFrameCount = metadataCount
                    } else {
                        // Fallback: compute from duration when metadata doesn't
                        // include the FRAME_COUNT tag.
                        val durationMs =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull() ?: 0L
                        // frameRate is set here because the duration estimate below needs it.
                        AvatarFrameBuffer.frameRate =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
                                ?.toFloatOrNull()
                                ?: LipSyncConfigManager.targetFps.toFloat()
                        // toInt truncates, e.g. 4010 ms at 25 fps gives 100 frames. A missing
                        // duration gives 0.
                        AvatarFrameBuffer.uniqueFrameCount =
                            (durationMs / 1000.0 * AvatarFrameBuffer.frameRate).toInt()
                    }

                    // The stored frame count is twice the unique frame count.
                    AvatarFrameBuffer.frameCount =
                        AvatarFrameBuffer.uniqueFrameCount * 2

                    // This runs on both paths, so frameRate is always set even when the frame
                    // count came from metadata.
                    AvatarFrameBuffer.frameRate =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
                            ?.toFloatOrNull()
                            ?: LipSyncConfigManager.targetFps.toFloat()

                    val width =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            ?.toIntOrNull()
                    val height =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toIntOrNull()
                    // Rotation matters: a 90°/270° rotated video has its
                    // width and height swapped for display purposes.
                    val rotation = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0

                    if (width != null && height != null) {
                        // For rotated video, swap dimensions so the rest of
                        // the pipeline always works with display-oriented coords.
                        val isRotated = rotation == 90 || rotation == 270
                        AvatarFrameBuffer.videoWidth = if (isRotated) height else width
                        AvatarFrameBuffer.videoHeight = if (isRotated) width else height
                    }

                    // On this path the retriever is released here. The catch releases it when an
                    // exception is thrown; use closes afd on both paths.
                    retriever.release()
                }
            // This is logged after the block, so it shows the values actually written.
            LipsyncLogger.i(
                "AvatarFrameBuffer",
                "✅ Metadata extracted: ${AvatarFrameBuffer.frameCount} frames @ ${AvatarFrameBuffer.frameRate}fps, ${AvatarFrameBuffer.videoWidth}x${AvatarFrameBuffer.videoHeight}"
            )
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(
                "AvatarFrameBuffer",
                "❌ Error extracting metadata",
                e
            )
            retriever.release()
            Result.failure(e)
        }
    }
}
