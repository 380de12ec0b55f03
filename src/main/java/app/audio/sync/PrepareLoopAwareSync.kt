/*
 * Builds lip-sync timing state on the shared AudioSyncManager from an audio file path. It claims
 * the manager's preparing flag, then loads and chunks the mel spectrogram. It derives the
 * effective duration and the frame count at the configured FPS, then maps looping video buffer
 * frames to chunks. Results land in manager fields, and the returned Result only signals success
 * or the first failure. FPS and playback speed are reread from config on each call, so changes
 * apply at the next preparation.
 */
package app.audio.sync

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Prepares loop-aware audio sync: loads the mel spectrogram for [audioPath]
 * and maps the looping video buffer frames to mel chunks.
 */
internal class PrepareLoopAwareSync(
    private val manager: AudioSyncManager,
    private val audioPath: String,
    private val videoBufferFrames: Int,
) {
    suspend operator fun invoke(): Result<Boolean> {
        // This is an atomic claim: a call made while another preparation holds the flag fails at
        // once and leaves manager fields untouched.
        if (manager.preparing.getAndSet(true)) {
            return Result.failure(IllegalStateException("Already processing"))
        }
        try {
            LipsyncLogger.i(AudioSyncManager.TAG, " Preparing LOOP-AWARE audio sync...")
            val fps = LipSyncConfigManager.targetFps
            // This is stored before effectiveDurationSec runs below, so the manager already holds
            // the configured speed when the duration is derived.
            manager.audioPlaybackSpeed = LipSyncConfigManager.audioPlaybackSpeed

            // The return in this lambda leaves invoke directly and skips the catch, so the flag is
            // cleared before it; no error is logged on this path.
            val melResult = manager.melDataManager.loadMelSpectrogram(audioPath).getOrElse {
                manager.preparing.set(false)
                return Result.failure(it)
            }

            // This replaces any chunks from an earlier preparation, and buildFrameMapping below
            // takes its size, so it must come first.
            manager.melChunks = manager.melChunkProcessor.processMelResult(melResult)

            manager.rawAudioDurationSec = melResult.audioData.durationSeconds
            manager.audioDurationSec = manager.effectiveDurationSec(manager.rawAudioDurationSec)

            // Total audio frames at the target FPS
            manager.totalAudioFrames = (manager.audioDurationSec * fps).toInt()

            // Debug logging for audio speed control
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: audioPlaybackSpeed = ${manager.audioPlaybackSpeed}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: sourceAudioDurationSec = ${manager.rawAudioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: audioDurationSec = ${manager.audioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: configuredFps = $fps")
            // For example, 2.5 s at 25 fps gives 62.5, which toInt truncates to 62.
            LipsyncLogger.i(AudioSyncManager.TAG, " CRITICAL DEBUG: totalAudioFrames calculation = (${manager.audioDurationSec} * $fps).toInt() = ${manager.totalAudioFrames}")

            manager.videoBufferFrameCount = videoBufferFrames
            manager.videoFps = fps

            // Build the video frame to mel chunk mapping
            manager.frameToChunkMap = manager.buildFrameMapping(
                videoBufferFrames, manager.melChunks!!.size, fps, manager.audioDurationSec
            )

            LipsyncLogger.i(AudioSyncManager.TAG, " LOOP-AWARE Audio sync prepared successfully:")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Video buffer: $videoBufferFrames frames (loop base)")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Audio duration: ${manager.audioDurationSec} seconds")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Source audio duration: ${manager.rawAudioDurationSec} seconds")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Audio playback speed: ${manager.audioPlaybackSpeed}x")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Total audio frames: ${manager.totalAudioFrames}")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Mel chunks: ${manager.melChunks!!.size}")
            LipsyncLogger.i(AudioSyncManager.TAG, "   Target FPS (from config): $fps")
            LipsyncLogger.i(
                AudioSyncManager.TAG,
                "   Video loops needed: ${"%.2f".format(manager.totalAudioFrames.toFloat() / videoBufferFrames)}"
            )
            LipsyncLogger.i(AudioSyncManager.TAG, "   Mapping size: ${manager.frameToChunkMap!!.size}")

            // The flag is reset only after every field has been assigned.
            manager.preparing.set(false)
            return Result.success(true)
        } catch (e: Exception) {
            // Fields set before the exception keep their new values; only the flag is reset.
            LipsyncLogger.e(AudioSyncManager.TAG, " Error preparing audio sync", e)
            manager.preparing.set(false)
            return Result.failure(e)
        }
    }
}
