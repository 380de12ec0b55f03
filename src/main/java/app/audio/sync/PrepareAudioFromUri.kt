/*
 * Prepares an AudioSyncManager for playback from a content URI. It loads mel data through the
 * manager's MelDataManager, splits it into chunks, and derives the speed-adjusted duration and
 * frame count at the configured FPS. It then builds the map from video frames to mel chunks. Every
 * result is written into fields of the shared syncManager. The manager's preparing flag guards the
 * whole run, so this and the streaming preparation, which uses the same flag, cannot overlap. Once
 * the flag is acquired, each return path clears it.
 */
package app.audio.sync

import android.content.Context
import android.net.Uri

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

internal class PrepareAudioFromUri(
    private val syncManager: AudioSyncManager,
    private val uri: Uri,
    private val context: Context,
    private val videoBufferFrames: Int
) {
    /**
     * getAndSet(true) claims the flag atomically. If it was already true, another preparation
     * holds it, so this returns failure without touching the flag and leaves the holder to clear
     * it.
     */
    suspend operator fun invoke(): Result<Boolean> {
        if (syncManager.preparing.getAndSet(true)) {
            return Result.failure(IllegalStateException("Already processing"))
        }

        return try {
            LipsyncLogger.i(AudioSyncManager.TAG, "Preparing audio sync from URI: $uri")

            // FPS and playback speed are read from the config at call time, so config changes
            // affect only the next preparation.
            val configuredFps = LipSyncConfigManager.targetFps
            syncManager.audioPlaybackSpeed = LipSyncConfigManager.audioPlaybackSpeed

            // Get mel data from MelDataManager
            val melResult = syncManager.melDataManager.loadMelSpectrogramFromUri(context, uri)

            // The flag must be released here, because this return skips both the success path and
            // the catch. When the failure carries no exception, a generic one is supplied.
            if (melResult.isFailure) {
                syncManager.preparing.set(false)
                return Result.failure(melResult.exceptionOrNull() ?: Exception("Failed to load mel spectrogram from URI"))
            }

            // Split mel data into chunks
            val melData = melResult.getOrNull()!!
            syncManager.melChunks = syncManager.melChunkProcessor.processMelResult(melData)

            // Calculate audio duration from raw mel data metadata before speed adjustment
            syncManager.rawAudioDurationSec = melData.audioData.durationSeconds
            // The source duration passes through effectiveDurationSec using the speed set above.
            // The frame count truncates: 3.51 s at 30 fps gives 105.3, stored as 105.
            syncManager.audioDurationSec = syncManager.effectiveDurationSec(syncManager.rawAudioDurationSec)
            syncManager.totalAudioFrames = (syncManager.audioDurationSec * configuredFps).toInt()

            // CRITICAL DEBUG: Log all the key values for sync analysis
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: audioPlaybackSpeed = ${syncManager.audioPlaybackSpeed}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: sourceAudioDurationSec = ${syncManager.rawAudioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: audioDurationSec = ${syncManager.audioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: configuredFps = $configuredFps")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: totalAudioFrames calculation = (${syncManager.audioDurationSec} * $configuredFps).toInt() = ${syncManager.totalAudioFrames}")

            // Store video buffer info
            syncManager.videoBufferFrameCount = videoBufferFrames
            syncManager.videoFps = configuredFps

            // Build frame mapping to handle the relationship between audio duration and video buffer
            syncManager.frameToChunkMap = syncManager.buildFrameMapping(videoBufferFrames, syncManager.melChunks!!.size, configuredFps, syncManager.audioDurationSec)

            LipsyncLogger.i(AudioSyncManager.TAG, "Audio sync from URI prepared successfully:")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Video buffer: $videoBufferFrames frames (loop base)")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Audio duration: ${syncManager.audioDurationSec} seconds")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Source audio duration: ${syncManager.rawAudioDurationSec} seconds")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Audio playback speed: ${syncManager.audioPlaybackSpeed}x")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Total audio frames: ${syncManager.totalAudioFrames}")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Mel chunks: ${syncManager.melChunks!!.size}")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Target FPS (from config): $configuredFps")
            // The loop count is only logged. For example, 105 audio frames over a 50-frame buffer
            // logs 2.10. Because the division is in Float, a zero buffer gives Infinity or NaN
            // instead of throwing.
            LipsyncLogger.i(AudioSyncManager.TAG, "   Video loops needed: ${String.format("%.2f", syncManager.totalAudioFrames.toFloat() / videoBufferFrames)}")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Mapping size: ${syncManager.frameToChunkMap!!.size}")

            syncManager.preparing.set(false)
            Result.success(true)

        } catch (e: Exception) {
            // Every field assigned before the exception keeps its new value; only the flag is
            // restored.
            LipsyncLogger.e(AudioSyncManager.TAG, "Error preparing audio sync from URI", e)
            syncManager.preparing.set(false)
            Result.failure(e)
        }
    }
}
