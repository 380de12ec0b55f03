/*
 * Readies an AudioSyncManager to receive PCM16 audio in chunks rather than as a finished file. It
 * runs under the same preparing flag as the URI preparation and reads FPS and speed from config.
 * It then either carries over streaming state already gathered, exposing it through the manager's
 * regular chunk, frame-map and duration fields, or resets both the streaming and the regular
 * fields to empty. Sample rate, channel count, sample width and start threshold are only logged;
 * only the video buffer size and FPS are stored.
 */
package app.audio.sync

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

internal class PrepareStreamingSync(
    private val syncManager: AudioSyncManager,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val sampleWidth: Int,
    private val startThresholdMs: Int,
    private val videoBufferFrames: Int
) {
    /**
     * Unlike the URI preparation, this is not suspending, but it claims and releases the shared
     * flag in the same way.
     */
    operator fun invoke(): Result<Boolean> {
        if (syncManager.preparing.getAndSet(true)) {
            return Result.failure(IllegalStateException("Already processing"))
        }

        return try {
            LipsyncLogger.i(AudioSyncManager.TAG, "=== PREPARING STREAMING PCM16 AUDIO SYNC START ===")
            LipsyncLogger.i(AudioSyncManager.TAG, "Streaming config: ${sampleRate}Hz, ${channelCount}ch, ${sampleWidth}bytes")
            LipsyncLogger.i(AudioSyncManager.TAG, "Start threshold: ${startThresholdMs}ms")
            LipsyncLogger.i(AudioSyncManager.TAG, "Video buffer: $videoBufferFrames frames")

            val configuredFps = LipSyncConfigManager.targetFps
            LipsyncLogger.i(AudioSyncManager.TAG, "Target FPS (from config): $configuredFps")

            // Sync audio playback speed with config (streaming prepare)
            syncManager.audioPlaybackSpeed = LipSyncConfigManager.audioPlaybackSpeed
            LipsyncLogger.i(AudioSyncManager.TAG, "Audio playback speed (from config): ${syncManager.audioPlaybackSpeed}x")

            // CHECK EXISTING STREAMING STATE BEFORE RESETTING
            val hasExistingChunks = syncManager.isStreamingMode && syncManager.streamingMelChunks.isNotEmpty()

            if (hasExistingChunks) {
                // PRESERVE existing streaming state
                LipsyncLogger.i(AudioSyncManager.TAG, "Preserving existing streaming state: ${syncManager.streamingMelChunks.size} mel chunks, ${syncManager.streamingFrameTotal} frames")
                syncManager.totalAudioFrames = syncManager.streamingFrameTotal
                // Chunks appended to streamingMelChunks later do not appear in melChunks until the
                // next prepare.
                syncManager.melChunks = syncManager.streamingMelChunks.toList() // Create defensive copy
                // The frame map is assigned by reference, not copied. The duration goes through
                // effectiveDurationSec with the speed just read, so a speed change is applied to
                // the kept duration. rawAudioDurationSec is left as it was in this branch.
                syncManager.frameToChunkMap = syncManager.streamingFrameMap
                syncManager.audioDurationSec = syncManager.effectiveDurationSec(syncManager.streamingDurationSec)
            } else {
                // Initialize fresh streaming state
                LipsyncLogger.i(AudioSyncManager.TAG, "Initializing fresh streaming mode")
                // Once chunks arrive, the next prepare takes the preserving branch because this
                // flag is set.
                syncManager.isStreamingMode = true
                syncManager.streamingMelChunks.clear()
                syncManager.streamingFrameTotal = 0
                syncManager.streamingFrameMap = null
                syncManager.streamingDurationSec = 0f

                // Clear existing mel data only when starting fresh
                syncManager.melChunks = null
                syncManager.frameToChunkMap = null
                syncManager.rawAudioDurationSec = 0f
                syncManager.audioDurationSec = 0f
                syncManager.totalAudioFrames = 0
            }

            // Store video buffer info
            syncManager.videoBufferFrameCount = videoBufferFrames
            syncManager.videoFps = configuredFps

            LipsyncLogger.i(AudioSyncManager.TAG, "=== STREAMING PCM16 AUDIO SYNC PREPARED ===")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Video buffer: $videoBufferFrames frames (loop base)")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Target FPS (from config): $configuredFps")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Audio playback speed: ${syncManager.audioPlaybackSpeed}x")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Streaming mode: Ready to receive chunks")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Start threshold: ${startThresholdMs}ms")

            syncManager.preparing.set(false)
            Result.success(true)

        } catch (e: Exception) {
            // Fields assigned before the exception keep their new values, which may leave the
            // reset partly done; only the flag is restored.
            LipsyncLogger.e(AudioSyncManager.TAG, "CRITICAL ERROR: Failed to prepare streaming PCM16 audio sync", e)
            LipsyncLogger.e(AudioSyncManager.TAG, "Exception type: ${e::class.java.simpleName}")
            LipsyncLogger.e(AudioSyncManager.TAG, "Exception message: ${e.message}")

            syncManager.preparing.set(false)
            Result.failure(e)
        }
    }
}
