package com.dorlania.lipsyncher.audio

import app.audio.sync.PrepareAudioFromUri
import app.audio.sync.PrepareBase64PcmSync
import app.audio.sync.PrepareLoopAwareSync
import app.audio.sync.PrepareStreamingSync
import app.audio.sync.ProcessStreamingChunk
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.zalvozo.AudioProcessingException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Audio Sync Manager
 * 
 * Responsibilities:
 * - Process audio files/PCM data into mel chunks
 * - Create loop-aware frame mapping
 * - Provide model input for current audio frame
 * - Support both static and streaming audio
 */
class AudioSyncManager @Throws(AudioProcessingException::class) constructor(
    context: android.content.Context
) {
    companion object {
        const val TAG = "AudioSyncManager"
    }
    
    // Core components
    internal val melDataManager = MelDataManager(context)
    internal val melChunkProcessor = MelChunkProcessor()
    
    // Audio processing state
    internal var melChunks: List<FloatArray>? = null
    internal var frameToChunkMap: IntArray? = null
    var totalAudioFrames: Int = 0
        internal set
    // Video buffer size the frame mapping is built for
    var videoBufferFrameCount: Int = 0
        internal set
    internal var videoFps: Float = 0f
    
    // Audio timing
    var audioDurationSec: Float = 0f
        internal set

    // Raw decoded PCM duration; audioDurationSec is re-derived from it with the
    // current playback speed when not in streaming mode.
    internal var rawAudioDurationSec: Float = 0f
    
    internal var isStreamingMode = false
    
    internal var streamingMelChunks: MutableList<FloatArray> = mutableListOf()  // Incremental buffer for streaming
    internal var streamingFrameTotal = 0                 // Running total frames for streaming
    /**
     * Kept apart from frameToChunkMap. recomputeFrameMapping publishes it together with a snapshot
     * of the chunks.
     */
    internal var streamingFrameMap: IntArray? = null     // Incremental mapping for streaming (separate from buffer)
    internal var streamingDurationSec = 0f               // Running total duration for streaming
    /**
     * Read from config once at construction and re-read whenever streaming data is reset.
     */
    internal var chunkBufferSize = LipSyncConfigManager.chunkBufferSize             // Number of chunks to buffer before processing (configurable)
    
    // Recovery tracking - to avoid data loss during session resets
    internal var recoveryBase64Buffer: String = ""
    internal var recoveryChunkCount = 0
    
    // Streaming completion tracking for data cleanup
    private var streamingCompleted = false

    /**
     * Pending PCM bytes of the current streaming session; cleared when streaming completes or on release.
     */
    internal var pendingPcmBytes: ByteArray? = null

    // Audio playback speed; changed through setAudioPlaybackSpeed.
    internal var audioPlaybackSpeed: Float = LipSyncConfigManager.audioPlaybackSpeed

    /**
     * Set while a preparation is running; [isReady] is false meanwhile.
     */
    internal val preparing = AtomicBoolean(false)
    
    /**
     * RECOVERY: Data structure for interruption recovery.
     */
    data class RecoveryBufferData(
        val base64Buffer: String,
        val chunkCount: Int,
        val audioFrameCount: Int
    )
    
    /**
     * Prepare audio sync from file - creates mel chunks and frame mapping.
     * @param audioPath Path to audio file
     * @param videoBufferFrameCount Number of frames in the video buffer
     * @return Result indicating success or failure
     */
    suspend fun prepareAudioSync(audioPath: String, videoBufferFrameCount: Int): Result<Boolean> = 
        withContext(Dispatchers.IO) { PrepareLoopAwareSync(this@AudioSyncManager, audioPath, videoBufferFrameCount)() }
    
    /**
     * Prepare audio sync from base64-encoded PCM string.
     * 
     * @param base64Data Base64-encoded PCM audio data
     * @param sourceSampleRate Source sample rate in Hz (default 24000)
     * @param channels Number of channels (1=mono, 2=stereo, etc.)
     * @param sampleWidth Bytes per sample
     * @param videoBufferFrameCount Number of frames in the video buffer
     * @return Result indicating success or failure
     */
    @Suppress("unused")
    suspend fun prepareAudioSyncFromBase64PCM16(
        base64Data: String, 
        sourceSampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,
        videoBufferFrameCount: Int
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        PrepareBase64PcmSync(this@AudioSyncManager, base64Data, sourceSampleRate, channels, sampleWidth, videoBufferFrameCount)()
    }

    /**
     * Prepare audio sync from streaming PCM data.
     *
     * @param sampleRate source sample rate (default 24000)
     * @param channels number of channels (1=mono, 2=stereo, ...)
     * @param sampleWidth bytes per sample
     * @param startAfterMs audio buffered before processing starts
     * @param videoBufferFrameCount Number of frames in the video buffer
     */
     suspend fun prepareAudioSyncFromStreamingPCM16(
            sampleRate: Int = 24000,
            channels: Int = 1,
            sampleWidth: Int = 2,
            startAfterMs: Int = 200,
            videoBufferFrameCount: Int
    ): Result<Boolean> =
        withContext(Dispatchers.IO) {
            PrepareStreamingSync(this@AudioSyncManager, sampleRate, channels, sampleWidth, startAfterMs, videoBufferFrameCount)()
        }


    /**
     * Prepare audio sync from content URI.
     * 
     * @param context Application context for content resolver access
     * @param audioUri Content URI to audio file
     * @param videoBufferFrameCount Number of frames in the video buffer
     * @return Result indicating success or failure
     */
    @Suppress("unused")
    suspend fun prepareAudioSyncFromUri(
        context: android.content.Context,
        audioUri: android.net.Uri,
        videoBufferFrameCount: Int
    ): Result<Boolean> = 
        withContext(Dispatchers.IO) { PrepareAudioFromUri(this@AudioSyncManager, audioUri, context, videoBufferFrameCount)() }
    

    /**
     * Get model input for specific audio frame using loop-aware mapping.
     *
     * @param audioFrameIndex Audio frame index
     * @return Merged mel chunks for model input, or null if not available
     */
    fun getModelInputForFrame(audioFrameIndex: Int): FloatArray? {
        val chunks = melChunks ?: return null
        /**
         * Both the chunks and the mapping must exist. During a reset either may already be null.
         */
        val mapping = frameToChunkMap ?: return null
        
        // Validate audio frame index
        if (audioFrameIndex < 0 || audioFrameIndex >= mapping.size) {
            LipsyncLogger.w(TAG, " Audio frame index out of bounds: $audioFrameIndex (max: ${mapping.size - 1})")
            return null
        }
        
        val chunkIndex = mapping[audioFrameIndex]
        
        // Need 4 consecutive chunks for model input
        if (chunkIndex < 0 || chunkIndex + 3 >= chunks.size) {
            LipsyncLogger.w(TAG, " Not enough mel chunks for audio frame $audioFrameIndex (chunk index: $chunkIndex, total chunks: ${chunks.size})")
            return null
        }
        
        /**
         * Only reached when chunkIndex through chunkIndex + 3 all lie inside chunks.
         */
        return melChunkProcessor.mergeChunksForModel(chunks, chunkIndex)
    }
    
    /**
     * RECOVERY: Atomically get buffer data for saving state during interruption recovery.
     */
    fun getRecoveryBufferData(): RecoveryBufferData = synchronized(this) {
        val data = RecoveryBufferData(
            base64Buffer = recoveryBase64Buffer,
            chunkCount = recoveryChunkCount,
            audioFrameCount = totalAudioFrames
        )
        LipsyncLogger.d(TAG, "💾 RECOVERY: Retrieved buffer data - $recoveryChunkCount chunks, ${recoveryBase64Buffer.length} chars")
        data
    }
    
    /**
     * Check if audio sync is ready for inference.
     */
    val isReady: Boolean
        get() = (melChunks != null && frameToChunkMap != null) && !preparing.get()
    
    /**
     * Check if streaming is active and has data.
     */
    val isStreamingActive: Boolean
        get() = (isStreamingMode && streamingMelChunks.isNotEmpty())

    fun isStreamingMode(): Boolean = isStreamingMode

    /**
     * Duration at the current playback speed for a raw decoded duration.
     */
    internal fun effectiveDurationSec(raw: Float): Float =
        if (raw > 0f) raw / audioPlaybackSpeed.coerceAtLeast(0.01f) else 0f

    fun isStreamingCompleted(): Boolean = streamingCompleted
    
    /**
     * Recompute audio duration, total audio frames and frame mapping from the raw
     * duration and the current playback speed.
     *
     * Reads decoded PCM duration from whichever source is live for the current session:
     * - streaming mode     → streamingDurationSec (accumulated from streaming chunks)
     * - not streaming mode → rawAudioDurationSec
     */
    fun recomputeFrameMapping() {
        // Without a video buffer size and a positive fps there is nothing to map. The existing
        // mapping and durations are left untouched.
        if (videoBufferFrameCount <= 0 || videoFps <= 0f) return
        
        if (isStreamingMode) {
            // Streaming: source is streamingDurationSec
            audioDurationSec = if (streamingDurationSec > 0f)
                // The floor of 0.01 keeps a zero or negative speed from dividing by zero. A faster
                // speed shortens the duration: 10 s at 2x becomes 5 s, which is 125 frames at 25
                // fps.
                streamingDurationSec / audioPlaybackSpeed.coerceAtLeast(0.01f) else 0f
            // Truncated to whole frames; the streaming running total is derived from the scaled
            // duration, not counted per chunk.
            streamingFrameTotal = (audioDurationSec * videoFps).toInt()
            totalAudioFrames = streamingFrameTotal
            if (streamingMelChunks.isNotEmpty()) {
                updateStreamingFrameMapping()
                // toList() copies the growing streaming buffer, so chunks added later do not
                // appear in melChunks until the next recompute. The FloatArray elements themselves
                // are shared between the two lists.
                melChunks = streamingMelChunks.toList()
                frameToChunkMap = streamingFrameMap
            }
        } else {
            // File: source is rawAudioDurationSec
            val chunks = melChunks ?: return
            if (chunks.isEmpty()) return
            val rawDur = rawAudioDurationSec
            // A file session with no decoded duration keeps its previous mapping instead of
            // getting an empty one.
            if (rawDur <= 0f) return
            audioDurationSec = if (rawDur > 0f)
                rawDur / audioPlaybackSpeed.coerceAtLeast(0.01f) else 0f
            // Truncated to whole frames with the same formula used inside buildFrameMapping, so
            // frameToChunkMap.size equals totalAudioFrames.
            totalAudioFrames = (audioDurationSec * videoFps).toInt()
            frameToChunkMap = buildFrameMapping(
                videoBufferFrames = videoBufferFrameCount,
                melChunkCount = chunks.size,
                targetFps = videoFps,
                audioDurationSec = audioDurationSec
            )
        }
    }

    /**
     * Maps each audio frame to the index of the first of four mel chunks for model input,
     * in proportion to the frame's time within the audio duration.
     */
    internal fun buildFrameMapping(
        videoBufferFrames: Int,
        melChunkCount: Int,
        targetFps: Float,
        audioDurationSec: Float
    ): IntArray {
        // This is the number of audio frames at targetFps, and it becomes the
        // mapping size. Example: 2.5 s at 25 fps truncates 62.5 to 62. It uses the same formula as
        // totalAudioFrames, so the two sizes match.
        val audioFrameCount = (audioDurationSec * targetFps).toInt()

        val mapping = IntArray(audioFrameCount)

        LipsyncLogger.i(TAG, " Creating loop-aware mapping:")
        LipsyncLogger.i(TAG, "   Video buffer size: $videoBufferFrames frames")
        LipsyncLogger.i(TAG, "    Audio duration: $audioDurationSec seconds")
        LipsyncLogger.i(TAG, "   Audio frames needed: $audioFrameCount frames")
        LipsyncLogger.i(TAG, "   Video loops: ${String.format("%.2f", audioFrameCount.toFloat() / videoBufferFrames)}")
        LipsyncLogger.i(TAG, "   Total mel chunks: $melChunkCount")

        for (audioFrameIndex in 0 until audioFrameCount) {
            val audioTime = audioFrameIndex.toFloat() / targetFps
            // Scales the frame's time to a chunk position, then clamps it so the four chunks from
            // chunkIndex to chunkIndex + 3 stay inside the list. Example: 2 s of audio at 25 fps
            // with 100 chunks gives frame 10 at 0.4 s, so 0.4 / 2 * 100 = 20. Frame 49 at 1.96 s
            // gives 98, which is clamped to 96. With fewer than four chunks every frame maps to 0,
            // and getModelInputForFrame then rejects it.
            val chunkIndex = (audioTime / audioDurationSec * melChunkCount).toInt()
                .coerceIn(0, maxOf(0, melChunkCount - MelChunkProcessor.CHUNKS_PER_INPUT))

            mapping[audioFrameIndex] = chunkIndex

            // Log sample of mapping for debugging
            if (audioFrameIndex < 5 || audioFrameIndex >= audioFrameCount - 5) {
                LipsyncLogger.d(TAG, "   Audio frame $audioFrameIndex -> chunk $chunkIndex (time: ${String.format("%.2f", audioTime)}s)")
            }
        }
        
        return mapping
    }
    
    /**
     * Rebuild the frame mapping for the incremental streaming mel chunks.
     */
    internal fun updateStreamingFrameMapping() {
        // With no chunks or no duration the streaming mapping is empty rather than null.
        // getModelInputForFrame then rejects every index instead of bailing out on a missing
        // mapping.
        if (streamingMelChunks.isEmpty() || videoBufferFrameCount <= 0 || audioDurationSec <= 0f) {
            streamingFrameMap = IntArray(0)
            return
        }
        val mapping = buildFrameMapping(
            videoBufferFrames = videoBufferFrameCount,
            melChunkCount = streamingMelChunks.size,
            targetFps = videoFps,
            audioDurationSec = audioDurationSec
        )
        streamingFrameMap = mapping
        LipsyncLogger.v(TAG, "🎵 Updated streaming frame mapping: ${mapping.size} entries for ${streamingMelChunks.size} mel chunks")
    }
    
    /**
     * Add streaming audio chunk
     * @param base64Chunk Base64-encoded PCM chunk
     * @param isLastChunk True if this is the final chunk
     */
    suspend fun enqueueStreamingChunk(base64Chunk: String, isLastChunk: Boolean = false): Result<Boolean> = 
        withContext(Dispatchers.IO) { ProcessStreamingChunk(base64Chunk, isLastChunk, this@AudioSyncManager)() }
    
    /**
     * Release all resources - FULL reset.
     */
    fun release() {
        LipsyncLogger.d(TAG, "🔄 Releasing AudioSyncManager - clearing all data")
        
        melChunks = null
        frameToChunkMap = null
        totalAudioFrames = 0
        videoBufferFrameCount = 0
        videoFps = 0.0f
        audioDurationSec = 0.0f
        rawAudioDurationSec = 0.0f
        // Cleared so that isReady can report true again after the next preparation fills the
        // chunks and mapping.
        preparing.set(false)
        
        // Clear streaming state as part of full reset
        resetStreamingState()
        // The session reset skips these outside streaming mode and never drops the pending PCM
        recoveryBase64Buffer = ""
        recoveryChunkCount = 0
        pendingPcmBytes = null
        streamingCompleted = false
        
        LipsyncLogger.d(TAG, "🔄 AudioSyncManager released - all data cleared")
    }
    
    /**
     * Reset streaming session data while preserving streaming mode, then invoke [onComplete].
     * Outside streaming mode only [onComplete] is invoked.
     */
    fun resetStreamingSessionData(onComplete: (() -> Unit)? = null) {
        LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData(callback) - ENTRY")

        if (isStreamingMode)
        {
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData() - In streaming mode, resetting data")
            LipsyncLogger.d(TAG, "🔄 Resetting streaming SESSION DATA in AudioSyncManager (preserving streaming mode)")

            // Reset session data (keep infrastructure)
            recoveryBase64Buffer = ""
            streamingMelChunks.clear()
            streamingFrameTotal = 0
            streamingFrameMap = null
            streamingDurationSec = 0f
            // The buffer size is re-read from config on each session reset, so config changes take
            // effect on the next session.
            chunkBufferSize = LipSyncConfigManager.chunkBufferSize
            recoveryChunkCount = 0
            streamingCompleted = false

            // Reset audio processing state related to streaming
            melChunks = null
            frameToChunkMap = null
            totalAudioFrames = 0
            audioDurationSec = 0f
            rawAudioDurationSec = 0f

            LipsyncLogger.d(TAG, "🔄 Streaming session data completely reset (streaming mode preserved: $isStreamingMode)")
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData() - About to invoke completion callback")
            // The callback runs synchronously on the calling thread after the fields are cleared.
            // It is invoked exactly once on either branch.
            onComplete?.invoke()
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData() - Completion callback invoked")
        }else {
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData() - Not in streaming mode, invoking callback directly")
            onComplete?.invoke()
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioSyncManager.resetStreamingSessionData() - Direct callback invoked")
        }
    }
    
    /**
     * Calls resetStreamingSessionData() without a callback.
     */
    fun resetStreamingState() {
        // Streaming buffers are cleared only while isStreamingMode is set. The mode flag itself is
        // never changed here.
        resetStreamingSessionData()
    }

    /**
     * Set the audio playback speed (sanitized by LipSyncConfigManager). When a video
     * buffer is set up, the video FPS is refreshed from the config and the frame
     * mapping is recomputed.
     */
    fun setAudioPlaybackSpeed(speed: Float) {
        audioPlaybackSpeed = LipSyncConfigManager.sanitizeAudioPlaybackSpeed(speed)
        // FPS and mapping are refreshed only once a preparation has set a buffer size and fps.
        // Before that, only the speed is stored, and a later recompute picks it up.
        if (videoBufferFrameCount > 0 && videoFps > 0f) {
            val targetFps = LipSyncConfigManager.targetFps
            // The config's target fps replaces videoFps before the recompute, so a new speed is
            // applied against the current fps.
            if (targetFps > 0f) videoFps = targetFps.toFloat()
            recomputeFrameMapping()
        }
        LipsyncLogger.i(
            TAG, "Audio sync playback speed set to ${audioPlaybackSpeed}x, " +
                    "totalAudioFrames=$totalAudioFrames"
        )
    }

    /**
     * Update the video FPS and, if mel data is present, recompute the frame mapping.
     */
    internal fun refreshVideoFps(targetFps: Float) {
        if (targetFps <= 0f) return
        val oldFps = videoFps
        // An unchanged fps skips the mapping rebuild. A new fps is stored even without mel data,
        // so a later recompute uses it.
        if (targetFps == oldFps) return
        videoFps = targetFps
        // Mel data is taken from the streaming buffer in streaming mode and from melChunks
        // otherwise, matching the source recomputeFrameMapping reads.
        val hasMelData = if (isStreamingMode) streamingMelChunks.isNotEmpty() else !melChunks.isNullOrEmpty()
        if (hasMelData) {
            recomputeFrameMapping()
            LipsyncLogger.i(TAG, "AUDIO_FPS_REFRESH old=$oldFps new=$targetFps totalFrames=$totalAudioFrames")
        } else {
            LipsyncLogger.d(TAG, "refreshVideoFps: field-only set old=$oldFps new=$targetFps (no mel data)")
        }
    }

    /**
     * RECOVERY: Set buffer data for continuing from interruption.
     */
    fun setRecoveryBufferData(data: RecoveryBufferData) {
        synchronized(this) {
            recoveryBase64Buffer = data.base64Buffer
            recoveryChunkCount = data.chunkCount
            // Only the frame count is restored here. getModelInputForFrame bounds-checks against
            // the mapping size, not totalAudioFrames.
            totalAudioFrames = data.audioFrameCount
            LipsyncLogger.d(TAG, "🔄 RECOVERY: Restored buffer data - $recoveryChunkCount chunks, ${recoveryBase64Buffer.length} chars")
            LipsyncLogger.d(TAG, "🔄 RECOVERY: Ready to continue with $recoveryChunkCount unprocessed chunks")
        }
    }
    
    /**
     * Set streaming completion flag.
     * When set, the streaming session data is cleaned up.
     */
    fun setStreamingCompleted(completed: Boolean) {
        // Setting this to true clears melChunks and frameToChunkMap, so isReady turns false and
        // getModelInputForFrame returns null until the next preparation. totalAudioFrames and
        // audioDurationSec keep their last values.
        streamingCompleted = completed
        LipsyncLogger.d(TAG, "🏁 Streaming completion flag set to: $completed")
        if (completed) {
            LipsyncLogger.d(TAG, "🧹 Streaming completed - triggering data cleanup for next session")
            // Trigger cleanup of streaming session data
            recoveryBase64Buffer = ""
            streamingMelChunks.clear()
            streamingFrameTotal = 0
            streamingFrameMap = null
            streamingDurationSec = 0f
            recoveryChunkCount = 0
            melChunks = null
            frameToChunkMap = null
            rawAudioDurationSec = 0f
            // Pending PCM is dropped only on completion or release; a session reset leaves it in place.
            pendingPcmBytes = null
            LipsyncLogger.i(TAG, "🔄 Streaming state reset")
            LipsyncLogger.d(TAG, "🧹 Streaming data cleanup completed - ready for next session")
        }
    }
    
    /**
    * Set streaming mode on/off
    * When turned off, clears the streaming session data
    */
    fun setStreamingMode(enabled: Boolean) {
        LipsyncLogger.d(TAG, "🔄 Setting streaming mode: $enabled (was: $isStreamingMode)")
        // Enabling streaming mode clears nothing. Disabling it clears only the streaming buffers;
        // melChunks and frameToChunkMap stay as they were.
        isStreamingMode = enabled
        if (!enabled) {
            // Clear streaming data when streaming is disabled
            recoveryBase64Buffer = ""
            streamingMelChunks.clear()
            streamingFrameTotal = 0
            streamingFrameMap = null
            streamingDurationSec = 0f
            chunkBufferSize = LipSyncConfigManager.chunkBufferSize
            recoveryChunkCount = 0
            streamingCompleted = false
            LipsyncLogger.d(TAG, "🔄 Streaming data cleared, infrastructure preserved")
        }
    }
}
