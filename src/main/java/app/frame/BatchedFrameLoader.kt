/*
 * Loads the avatar's unique frames from a video asset in fixed-size chunks and logs progress and
 * an estimated time remaining after each one. A single MediaMetadataRetriever is opened on the
 * asset's file descriptor and handed, with an optional Paint shared by every chunk, to
 * AvatarFrameBuffer.loadFrameChunkUltraFast for each chunk. The retriever and descriptor are
 * released in a finally block whether or not the loop throws. Any exception, including one from
 * opening the asset, is returned as a failed Result.
 */
package app.frame

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

class BatchedFrameLoader(private val context: Context) {
    suspend fun load(): Result<Boolean> {
        return try {
            val chunkSize = 8
            // Chunk start indices: 20 unique frames give 0, 8 and 16, so three chunks; a count of
            // zero gives an empty list and the loop never runs.
            val chunks = (0 until AvatarFrameBuffer.uniqueFrameCount step chunkSize).toList()

            LipsyncLogger.i("AvatarFrameBuffer", "\u26a1 Batched processing: ${chunks.size} chunks, chunkSize=$chunkSize")

            var processedChunks = 0
            var totalFramesLoaded = 0
            val loadingStartTime = System.currentTimeMillis()

            val retriever = MediaMetadataRetriever()
            val afd: AssetFileDescriptor = context.assets.openFd(AvatarFrameBuffer.videoFileName)
            try {
                retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // Built once before the loop and reused for every chunk; it is null when
                // color-arrange mode is off.
                val reusablePaint = if (LipSyncConfigManager.isColorArrangeModeEnabled) {
                    AvatarFrameBuffer.createColorArrangePaint()
                } else { null }

                for (chunkStartFrame in chunks) {
                    // Clips the last chunk: with 20 frames, the chunk starting at 16 asks for
                    // min(8, 4) = 4 frames.
                    val framesInChunk = minOf(chunkSize, AvatarFrameBuffer.uniqueFrameCount - chunkStartFrame)

                    val chunkStartTime = System.currentTimeMillis()
                    val actualFramesLoaded = AvatarFrameBuffer.loadFrameChunkUltraFast(retriever, chunkStartFrame, framesInChunk, reusablePaint)
                    val chunkProcessingTime = System.currentTimeMillis() - chunkStartTime

                    // Adds the count the loader reports, which is what the final log shows, not
                    // the count requested.
                    totalFramesLoaded += actualFramesLoaded
                    processedChunks++

                    val progressPercent = (processedChunks * 100) / chunks.size
                    val currentTime = System.currentTimeMillis()
                    // With 3 chunks and 600 ms elapsed after the first, the estimate below is (3 *
                    // 600 / 1 - 600) / 1000 = 1 s, truncated toward zero.
                    val elapsedTime = currentTime - loadingStartTime
                    // Projected total time for all chunks minus time already spent, in seconds
                    val etaSeconds = if (processedChunks > 0) {
                        (chunks.size * elapsedTime / processedChunks - elapsedTime) / 1000
                    } else 0L

                    LipsyncLogger.v("AvatarFrameBuffer", "\u26a1 Chunk lightning fast: $actualFramesLoaded frames in ${chunkProcessingTime}ms")
                    LipsyncLogger.d("AvatarFrameBuffer", "\ud83d\ude80 Ultra progress: $processedChunks/${chunks.size} ($progressPercent%) - "+
                            "$totalFramesLoaded/${AvatarFrameBuffer.uniqueFrameCount} frames - ETA: ${etaSeconds}s")
                }
            } finally {
                // Each release is caught on its own, so a failing retriever release still lets the
                // descriptor close.
                try {
                    retriever.release()
                } catch (releaseErr: Exception) {
                    LipsyncLogger.w("AvatarFrameBuffer", "Failed to release retriever after batched load", releaseErr)
                }
                try {
                    afd.close()
                } catch (closeErr: Exception) {
                    LipsyncLogger.w("AvatarFrameBuffer", "Failed to close afd after batched load", closeErr)
                }
            }

            LipsyncLogger.i("AvatarFrameBuffer", "\ud83c\udfaf Ultra fast loading completed: $totalFramesLoaded/${AvatarFrameBuffer.uniqueFrameCount} unique frames")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e("AvatarFrameBuffer", "\ud83d\udca5 Error during ultra fast loading", e)
            Result.failure(e)
        }
    }
}
