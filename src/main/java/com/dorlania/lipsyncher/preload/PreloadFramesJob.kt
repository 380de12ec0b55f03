/*
 * Decodes every unique avatar frame, turns each into NV21 and compresses it to JPEG on background
 * coroutines, then fills in the final frame if the decoder stopped exactly one frame short. The
 * decode callback runs once per frame and launches one compression job for it. A semaphore limits
 * how many of those jobs can be pending at once, so decoding suspends when the limit is reached.
 * All compression jobs are joined before the fallback check, so any fallback write comes after the
 * normal frame writes. The decoder stats are returned to the caller.
 */
package com.dorlania.lipsyncher.preload

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class PreloadFramesJob(
    private val coordinator: AvatarPreloadCoordinator,
    private val metadata: AvatarFrameStoreMetadata,
) {
    /**
     * Declared as a CoroutineScope extension, so the compression jobs launched below become
     * children of the caller's scope.
     */
    suspend fun CoroutineScope.preloadFrames(): AvatarFrameDecoder.DecoderStats {
        // At most compressionWorkers compressions run at the same time, sharing the Default thread
        // pool.
        val compressionDispatcher = Dispatchers.Default.limitedParallelism(
            coordinator.compressionWorkers,
        )
        // Each launch takes one permit first, so at most maxQueuedCompressionTasks jobs are
        // pending at once.
        val compressionSemaphore = Semaphore(coordinator.maxQueuedCompressionTasks)
        val compressionJobs = mutableListOf<Job>()
        val jpegQuality = LipSyncConfigManager.jpegStorageQuality
        // Holds the most recent frame and its size so the fallback below can re-encode it.
        var lastNv21: ByteArray? = null
        var lastWidth = 0
        var lastHeight = 0

        // decodeAll's result is unwrapped with getOrThrow, so a decode failure is thrown here,
        // before the join.
        val stats = coordinator.avatarDecoder.decodeAll(
            metadata.uniqueFrameCount,
        ) { frameIndex, frame ->
            val nv21 = when (frame) {
                is DecodedAvatarFrame.ImageFrame -> coordinator.yuvFrameHelper.convertToNv21(frame.image)
                is DecodedAvatarFrame.Nv21Frame -> frame.nv21
                else -> error("Unsupported decoded frame type: ${frame.javaClass.name}")
            }
            lastNv21 = nv21
            lastWidth = frame.width
            lastHeight = frame.height
            // Suspends the decode callback until a running job frees a permit, which keeps
            // decoding from running far ahead of compression.
            compressionSemaphore.acquire()
            compressionJobs += launch(compressionDispatcher) {
                try {
                    coordinator.writeJpegFrame(
                        index = frameIndex,
                        nv21 = nv21,
                        width = frame.width,
                        height = frame.height,
                        jpegQuality = jpegQuality,
                    )
                } finally {
                    // Released in finally so that a failed write still frees its permit and cannot
                    // stall later frames.
                    compressionSemaphore.release()
                }
            }
        }.getOrThrow()
        compressionJobs.joinAll()
        // Fill a missing final frame by re-encoding the last decoded one.
        if (stats.decodedFrames == metadata.uniqueFrameCount - 1) {
            // For example, if uniqueFrameCount is 120 and 119 frames were decoded, index 119 is
            // written as a copy of the frame logged as 118.
            val fallbackIndex = stats.decodedFrames
            // This is null only when no frame was decoded, for example when uniqueFrameCount is 1
            // and decodedFrames is 0.
            val fallbackNv21 = lastNv21 ?: error(
                "Cannot duplicate missing final avatar frame: no decoded frame available",
            )
            LipsyncLogger.w(
                "AvatarPreloadCoordinator",
                "Filling missing final avatar preload frame $fallbackIndex by duplicating frame ${fallbackIndex - 1}",
            )
            val jpeg = coordinator.yuvFrameHelper.compressNv21ToJpeg(
                nv21 = fallbackNv21,
                width = lastWidth,
                height = lastHeight,
                quality = jpegQuality,
            )
            coordinator.frameStoreWriter.writeJpegFrame(
                index = fallbackIndex,
                jpegData = jpeg,
            )
        }
        return stats
    }
}
