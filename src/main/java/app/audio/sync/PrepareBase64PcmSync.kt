/*
 * Turns a base64 PCM16 payload into lip-sync timing state on the shared AudioSyncManager. It
 * claims the manager's preparing flag, then has the audio decoded and resampled to 16000 Hz as a
 * mel spectrogram and cut into chunks. It derives the effective duration and the frame count at
 * the configured FPS, then maps the looping video buffer frames to chunks. Results are written
 * into manager fields, and the returned Result only signals success or the first failure. The flag
 * is cleared on each return path after the claim.
 */
package app.audio.sync

import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/** Prepares audio sync from base64-encoded PCM16 data, resampled to 16 kHz,
 * and maps the looping video buffer frames to mel chunks. */
internal class PrepareBase64PcmSync(
    private val manager: AudioSyncManager,
    private val base64Data: String,
    private val sourceSampleRate: Int,
    private val sourceChannels: Int,
    private val sourceSampleWidth: Int,
    private val videoBufferFrames: Int,
) {
    suspend operator fun invoke(): Result<Boolean> {
        // getAndSet is atomic, so only one caller moves the flag from false to true; a concurrent
        // caller sees true and fails without touching any manager field.
        if (manager.preparing.getAndSet(true)) {
            return Result.failure(IllegalStateException("Already processing"))
        }
        try {
            LipsyncLogger.i(AudioSyncManager.TAG, "=== PREPARING AUDIO SYNC FROM BASE64 PCM16 START ===")
            LipsyncLogger.i(AudioSyncManager.TAG, "Base64 data length: ${base64Data.length} chars")
            LipsyncLogger.i(
                AudioSyncManager.TAG,
                "Source: ${sourceSampleRate}Hz, ${sourceChannels}ch, ${sourceSampleWidth}bytes"
            )
            LipsyncLogger.i(AudioSyncManager.TAG, "Video buffer: $videoBufferFrames frames")

            // Read the config every time a new audio is processed
            val fps = LipSyncConfigManager.targetFps
            LipsyncLogger.i(AudioSyncManager.TAG, "Target FPS (from config): $fps")

            // Read and log audio speed from config every time
            manager.audioPlaybackSpeed = LipSyncConfigManager.audioPlaybackSpeed
            LipsyncLogger.i(
                AudioSyncManager.TAG,
                "Audio playback speed (from config): ${manager.audioPlaybackSpeed}x"
            )

            // Load mel spectrogram from base64 PCM16 data, resampled to 16 kHz
            val melResult = manager.melDataManager.loadMelSpectrogramFromBase64PCM16(
                base64Data, sourceSampleRate, sourceChannels, sourceSampleWidth, 16000
            ).getOrElse {
                // The return in this lambda exits invoke itself, so the catch below never runs for
                // this path and the flag has to be cleared here first.
                manager.preparing.set(false)
                LipsyncLogger.e(AudioSyncManager.TAG, "Failed to load mel spectrogram from base64 PCM16: ${it.message}")
                return Result.failure(it)
            }

            LipsyncLogger.i(AudioSyncManager.TAG, "Mel spectrogram loaded: ${melResult.numMels}x${melResult.numFrames}")

            // Process mel chunks
            manager.melChunks = manager.melChunkProcessor.processMelResult(melResult)
            // The !! here and below relies on processMelResult having just produced a non-null
            // list; a null would throw a NullPointerException, which the catch turns into a
            // failure.
            LipsyncLogger.i(AudioSyncManager.TAG, "Mel chunks created: ${manager.melChunks!!.size}")

            // The decoded duration is kept beside the effective one; audioPlaybackSpeed was
            // already stored from config before effectiveDurationSec is called.
            manager.rawAudioDurationSec = melResult.audioData.durationSeconds
            manager.audioDurationSec = manager.effectiveDurationSec(manager.rawAudioDurationSec)

            // Total audio frames at the target FPS
            manager.totalAudioFrames = (manager.audioDurationSec * fps).toInt()

            // Debug logging for audio speed control
            LipsyncLogger.i(AudioSyncManager.TAG, "CRITICAL DEBUG: audioPlaybackSpeed = ${manager.audioPlaybackSpeed}")
            LipsyncLogger.i(AudioSyncManager.TAG, "CRITICAL DEBUG: sourceAudioDurationSec = ${manager.rawAudioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, "CRITICAL DEBUG: audioDurationSec = ${manager.audioDurationSec}")
            LipsyncLogger.i(AudioSyncManager.TAG, "CRITICAL DEBUG: configuredFps = $fps")
            // toInt truncates toward zero, so 2.5 s at 25 fps gives 62.5 and is stored as 62
            // frames.
            LipsyncLogger.i(AudioSyncManager.TAG, "CRITICAL DEBUG: totalAudioFrames calculation = (${manager.audioDurationSec} * $fps).toInt() = ${manager.totalAudioFrames}")

            // These stored values are the same ones passed to buildFrameMapping below.
            manager.videoBufferFrameCount = videoBufferFrames
            manager.videoFps = fps

            // Build frame mapping for base64 PCM16 audio
            manager.frameToChunkMap = manager.buildFrameMapping(
                videoBufferFrames, manager.melChunks!!.size, fps, manager.audioDurationSec
            )

            LipsyncLogger.i(AudioSyncManager.TAG, "=== BASE64 PCM16 AUDIO SYNC PREPARED SUCCESSFULLY ===")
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
            LipsyncLogger.i(
                AudioSyncManager.TAG,
                "   Source sample rate: ${sourceSampleRate}Hz -> 16kHz (resampled)"
            )

            // The flag is cleared only after every field is written, so another preparation cannot
            // start while this one is still assigning them.
            manager.preparing.set(false)
            return Result.success(true)
        } catch (e: Exception) {
            // Fields assigned before the exception keep their new values; only the flag is reset
            // here.
            LipsyncLogger.e(AudioSyncManager.TAG, "CRITICAL ERROR: Failed to prepare audio sync from base64 PCM16", e)
            LipsyncLogger.e(AudioSyncManager.TAG, "Base64 data length: ${base64Data.length}")
            LipsyncLogger.e(AudioSyncManager.TAG, "Exception type: ${e.javaClass.simpleName}")
            LipsyncLogger.e(AudioSyncManager.TAG, "Exception message: ${e.message}")
            manager.preparing.set(false)
            return Result.failure(e)
        }
    }
}
