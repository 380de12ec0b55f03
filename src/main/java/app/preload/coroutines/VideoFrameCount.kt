/*
 * Reads the declared video frame count of the decoder's asset from container metadata and returns
 * it in a Result. The asset is opened as a file descriptor and handed to MediaMetadataRetriever,
 * and both are released afterwards whether reading succeeded or not.
 */
package app.preload.coroutines

import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import com.dorlania.lipsyncher.preload.MediaCodecAvatarFrameDecoder

internal fun MediaCodecAvatarFrameDecoder.videoFrameCount(): Result<Int> {
        val retriever = MediaMetadataRetriever()
        var assetFd: AssetFileDescriptor? = null
        return try {
            runCatching {
                val descriptor = context.assets.openFd(assetPath)
                // Stored in the outer variable so the finally block can close it even if
                // setDataSource throws.
                assetFd = descriptor
                retriever.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
                val declaredFrameCount = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    ?.toIntOrNull()
                // Missing or non-numeric metadata fails here; a count of 0 fails the require check
                // instead.
                checkNotNull(declaredFrameCount) {
                    "Could not read video frame count for $assetPath"
                }.also { frameCount ->
                    require(frameCount > 0) {
                        "Invalid video frame count for $assetPath: $frameCount"
                    }
                }
            }
        } finally {
            // Cleanup failures are ignored so they never mask the result
            runCatching { retriever.release() }
            runCatching { assetFd?.close() }
        }
    }
