/*
 * Plays audio in one of two modes, chosen by the isStreaming flag. The MediaPlayer mode loads a
 * file, URI, asset or whole base64 PCM16 buffer (wrapped in a WAV header) and prepares it
 * asynchronously. A polling thread then reports progress and enforces the end position and
 * looping. The AudioTrack mode takes base64 PCM16 chunks as they arrive, appends each to a cache
 * WAV file and a queue, and a writer thread moves them into the track once play has been called
 * and enough audio is buffered. Stopping a stream resets on a background thread, then patches the
 * WAV header sizes and invokes the caller's completion. The flag must be set before
 * prepareStreaming and before enqueuing, because most public methods branch on it.
 */
package com.dorlania.lipsyncher.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Process
import android.util.Base64
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * One instance holds at most one MediaPlayer and one AudioTrack at a time. Only playing,
 * isStreaming and streamActive are atomic; the other fields are plain vars read from several
 * threads.
 */
class AudioPlayer(private val context: Context) {
    
    // Callback interface for audio playback events
    interface AudioPlayerCallback {
        /**
         * Fires from the MediaPlayer prepared listener, or in streaming mode from the writer
         * thread once the pre-roll threshold is reached, so it can arrive on a background thread.
         */
        fun onPrepared()
        fun onCompletion()
        /**
         * Receives exceptions from preparing, playback control, MediaPlayer error events, chunk
         * decoding and WAV header finalization.
         */
        fun onError(error: Exception)
        /**
         * Called about every 50 ms from a progress thread; durationMs is -1 while streaming.
         */
        fun onProgressUpdate(currentMs: Long, durationMs: Long)
    }
    
    /**
     * Replaced by every prepare* call after the previous one is released; prepareStreaming leaves
     * it null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Invoked from the caller's thread and also from the progress, writer and reset threads, so
     * implementations must handle calls off the main thread.
     */
    var callback: AudioPlayerCallback? = null
    // Whether playback is currently active
    private val playing = AtomicBoolean(false)
    /**
     * Seek target for play, and the restart point used when looping.
     */
    private var startPositionMs: Long = 0
    /**
     * End limit in milliseconds; the progress thread enforces it only when it is greater than 0,
     * so -1 or 0 means play to the natural end.
     */
    private var endPositionMs: Long = -1
    /**
     * With no end limit, looping restarts from startPositionMs in the completion listener; with an
     * end limit, the progress thread does the looping.
     */
    private var looping = false
    /**
     * Sanitized before use. The MediaPlayer gets the new speed right away only while playing;
     * otherwise play and resume apply it when they start. Any existing AudioTrack gets it right
     * away, and the writer thread's pre-roll math divides by it.
     */
    var playbackSpeed: Float = LipSyncConfigManager.audioPlaybackSpeed
        set(value) {
            field = LipSyncConfigManager.sanitizeAudioPlaybackSpeed(value)
            if (playing.get()) {
                applyMediaPlaybackSpeed(mediaPlayer)
            }
            applyPlaybackSpeed()
            LipsyncLogger.i("AudioPlayer", "Audio playback speed set to $field")
        }
    
    // Streaming related properties
    val isPlaying: Boolean get() = playing.get()
    /**
     * Streaming position is derived from frames the track has played, including padded silence;
     * for example, a head position of 48000 frames at 24000 Hz gives 2000 ms.
     */
    val currentPosition: Long
        get() = if (isStreaming.get()) {
            // Estimate position based on played frames in AudioTrack
            ((audioTrack?.playbackHeadPosition ?: 0).toLong() * 1000L) / sampleRate
        } else {
            mediaPlayer?.currentPosition?.toLong() ?: 0L
        }
    /**
     * Returns 0 when no MediaPlayer exists.
     */
    val duration: Long
        get() = if (isStreaming.get()) {
            // Live stream: duration unknown, -1 is returned
            -1L
        } else {
            mediaPlayer?.duration?.toLong() ?: 0L
        }
    
    // Streaming mode
    var isStreaming: AtomicBoolean = AtomicBoolean(false)
    
    // Streaming state
    private var audioTrack: AudioTrack? = null
    /**
     * Writer thread that drains pcmQueue into audioTrack; at most one is kept here.
     */
    private var streamThread: Thread? = null
    /**
     * Cache WAV file for the current stream; named in startStreamThread and only created on disk
     * by the first enqueued chunk.
     */
    private var streamFile: File? = null
    private var streamOutput: FileOutputStream? = null
    /**
     * Payload bytes appended to streamFile; stop copies it before the reset zeroes it and uses the
     * copy to patch the header.
     */
    private var streamBytesWritten: Long = 0
    /**
     * Shared by both modes; starting a new progress thread interrupts the old one.
     */
    private var progressThread: Thread? = null
    
    // Streaming configuration
    private var sampleRate = 24000
    /**
     * Only the value 1 means mono; any other value is treated as stereo, both for the track's
     * channel mask and for the frame-size math.
     */
    private var channels = 1
    private var sampleWidth = 2
    /**
     * Loop condition of the writer thread, the silence writer and writeToTrack; clearing it is how
     * the streaming pipeline is stopped.
     */
    private val streamActive = AtomicBoolean(false)
    /**
     * Thread-safe handoff from the thread calling enqueueBase64PCM16Chunk to the writer thread;
     * each element is one decoded chunk.
     */
    private val pcmQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Pre-roll threshold: milliseconds of queued audio, adjusted for speed, needed before the
     * track starts playing.
     */
    private var startAfterMs = 200
    private var silencePad = true
    /**
     * At 24000 Hz mono 16-bit, 30 ms is 720 frames or 1440 bytes of zeros per padding round.
     */
    private val silenceMs = 30
    
    /**
     * Copy asset file to cache and return the file
     */
    private fun copyAssetToCache(assetName: String): File {
        // The timestamp in the name gives each call its own cache file.
        val cachedFile = File(context.cacheDir, "temp_audio_${System.currentTimeMillis()}.wav")
        // The asset is copied to a real file because prepareMediaPlayer only accepts a filesystem
        // path.
        context.assets.open(assetName).use { input ->
            FileOutputStream(cachedFile).use { output ->
                input.copyTo(output)
            }
        }
        return cachedFile
    }
    
    /**
     * Write base64 PCM16 data to WAV file
     */
    private fun writePcm16ToWav(base64Data: String, sampleRate: Int, channels: Int, sampleWidth: Int): File {
        val tempFile = File(context.cacheDir, "temp_pcm16_${System.currentTimeMillis()}.wav")
        
        // Decodes the whole buffer into memory; malformed base64 throws, and the caller catches it
        // and reports it through onError.
        val pcmBytes = Base64.decode(base64Data, Base64.DEFAULT)
        // The header already holds the final size because the full payload is known here; for
        // example, 48000 bytes gives a RIFF size of 48036.
        val wavHeader = buildWavHeader(pcmBytes.size, sampleRate, channels, sampleWidth)
        
        FileOutputStream(tempFile).use { fos ->
            fos.write(wavHeader)
            fos.write(pcmBytes)
        }
        
        return tempFile
    }

    /**
     * Builds a 44-byte little-endian PCM WAV header for the given data size and format
     */
    private fun buildWavHeader(dataSize: Int, sampleRate: Int, channels: Int, sampleWidth: Int): ByteArray {
        val bitsPerSample = sampleWidth * 8
        // For example, 24000 Hz mono 16-bit gives 48000 bytes per second and a block align of 2.
        val byteRate = sampleRate * channels * sampleWidth
        val blockAlign = sampleWidth * channels
        val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.UTF_8))
        // The RIFF size counts everything after its own 8-byte tag and length field: 36 bytes of
        // header plus the data.
        buffer.putInt(dataSize + 36)
        buffer.put("WAVE".toByteArray(Charsets.UTF_8))
        buffer.put("fmt ".toByteArray(Charsets.UTF_8))
        // 16 is the fmt chunk length for plain PCM, and format code 1 on the next line marks
        // uncompressed PCM.
        buffer.putInt(16)
        buffer.putShort(1)
        buffer.putShort(channels.toShort())
        buffer.putInt(sampleRate)
        buffer.putInt(byteRate)
        buffer.putShort(blockAlign.toShort())
        buffer.putShort(bitsPerSample.toShort())
        buffer.put("data".toByteArray(Charsets.UTF_8))
        // The data size sits at byte offset 40, which is where stop later patches streamed files.
        buffer.putInt(dataSize)
        return buffer.array()
    }

    /**
     * Does nothing when no track exists. Failures, such as a speed the device rejects, are only
     * logged, so playback continues at the old rate. Pitch is fixed at 1.0 so changing the speed
     * doesn't shift the voice.
     */
    private fun applyPlaybackSpeed() {
        val track = audioTrack ?: return
        try {
            val params = PlaybackParams()
                .setSpeed(playbackSpeed)
                .setPitch(1.0f)
            track.setPlaybackParams(params)
        } catch (e: Exception) {
            LipsyncLogger.w("AudioPlayer", "⚠️ Failed to apply AudioTrack playback speed $playbackSpeed${e.message}")
        }
    }

    /**
     * Same as applyPlaybackSpeed but for the MediaPlayer; a null player is ignored and errors are
     * only logged.
     */
    private fun applyMediaPlaybackSpeed(player: MediaPlayer?) {
        val mediaPlayer = player ?: return
        try {
            val params = PlaybackParams()
                .setSpeed(playbackSpeed)
                .setPitch(1.0f)
            mediaPlayer.playbackParams = params
        } catch (e: Exception) {
            LipsyncLogger.w("AudioPlayer", "⚠️ Failed to apply MediaPlayer playback speed $playbackSpeed${e.message}")
        }
    }
    
    /**
     * Starts playback at startPositionMs, optionally stopping or looping at endPositionMs.
     */
    fun play(startPositionMs: Long = 0L, endPositionMs: Long = -1L, isLooping: Boolean = false) {
        // In streaming mode the arguments are ignored and the track isn't started here. Setting
        // playing only lets the writer thread's pre-roll begin counting, and that thread calls
        // AudioTrack.play once enough audio is queued.
        if (isStreaming.get()) {
            // In streaming mode, positions are driven by the stream thread.
            this.startPositionMs = 0
            this.endPositionMs = -1
            this.looping = false
            applyPlaybackSpeed()
            playing.set(true)
            return
        }
        
        // With no prepared player the call does nothing and reports no error.
        mediaPlayer?.let { player ->
            this.startPositionMs = startPositionMs
            this.endPositionMs = endPositionMs
            this.looping = isLooping
            
            // When already playing, it only seeks. The new end and loop values are stored first,
            // so the running progress thread uses them; for example, play(1000, 3000, true)
            // mid-playback jumps to 1000 and then loops at 3000.
            if (playing.get()) {
                player.seekTo(startPositionMs.toInt())
            } else {
                try {
                    player.seekTo(startPositionMs.toInt())
                    // Speed is applied after start, and a new progress thread is started only when
                    // playback wasn't already running.
                    player.start()
                    applyMediaPlaybackSpeed(player)
                    playing.set(true)
                    startMediaProgressThread()
                    LipsyncLogger.d("AudioPlayer", "Audio playback started at $startPositionMs")
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Error starting playback", e)
                    callback?.onError(e)
                }
            }
        }
    }
    
    /**
     * Pauses audio playback.
     */
    fun pause() {
        // In streaming mode the track is paused and playing is cleared, which also ends the stream
        // progress thread loop; errors from the track are swallowed.
        if (isStreaming.get()) {
            if (playing.get()) {
                try {
                    audioTrack?.pause()
                } catch (_: Throwable) {}
                playing.set(false)
            }
            return
        }
        
        // Clearing playing ends the mp-progress loop, so resume starts a fresh one.
        mediaPlayer?.let { player ->
            if (playing.get()) {
                try {
                    player.pause()
                    playing.set(false)
                    LipsyncLogger.d("AudioPlayer", "Audio playback paused")
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Error pausing playback", e)
                    callback?.onError(e)
                }
            }
        }
    }
    
    /**
     * Resumes the paused media player from the saved position.
     */
    fun resume() {
        // Unlike play, streaming resume restarts the track directly instead of going through the
        // writer thread's pre-roll wait; speed is applied first.
        if (isStreaming.get()) {
            if (!playing.get()) {
                try {
                    applyPlaybackSpeed()
                    audioTrack?.play()
                } catch (_: Throwable) {}
                playing.set(true)
            }
            return
        }
        
        // MediaPlayer keeps its position across pause, so start continues from there; a new
        // progress thread replaces the one that ended on pause.
        mediaPlayer?.let { player ->
            if (!playing.get()) {
                try {
                    player.start()
                    applyMediaPlaybackSpeed(player)
                    playing.set(true)
                    startMediaProgressThread()
                    LipsyncLogger.d("AudioPlayer", "Audio playback resumed")
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Error resuming playback", e)
                    callback?.onError(e)
                }
            }
        }
    }
    
    /**
     * Stops audio playback; onComplete is invoked once stopping has finished.
     */
    @JvmOverloads
    fun stop(onComplete: (() -> Unit)? = null) {
        // In streaming mode onComplete runs on the reset waiter thread after the track is stopped
        // and the header is patched; in MediaPlayer mode it runs on the calling thread. Each
        // branch, including error branches and having no player, calls it.
        LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop(callback) - ENTRY")
        
        if (isStreaming.get()) {
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop() - Streaming mode detected")
            // Cleared first so the stream progress thread stops reporting before the reset begins.
            playing.set(false)
            // The reset zeroes the count, so the header is fixed with the value taken here
            val dataBytes = streamBytesWritten
            
            // Reset on a background thread and continue in the callback
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop() - About to call resetStreamingResources with callback")
            // The header patch runs inside the completion, after the reset has closed
            // streamOutput, so no writes race with the patch.
            resetStreamingResources {
                LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop() - Inside resetStreamingResources callback")
                
                // Fix WAV header after AudioTrack is stopped
                try {
                    streamFile?.let { file ->
                        RandomAccessFile(file, "rw").use { raf ->
                            val le = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                            // Offsets 4 and 40 are the RIFF size and data size written by
                            // buildWavHeader; for example, 48000 data bytes are patched as 48036
                            // and 48000.
                            raf.seek(4)
                            raf.write(le.putInt(0, (36 + dataBytes).toInt()).array())
                            raf.seek(40)
                            raf.write(le.putInt(0, dataBytes.toInt()).array())
                        }
                    }
                    LipsyncLogger.d("AudioPlayer", "WAV header fixed: data=$dataBytes bytes")
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Failed to finalize WAV header", e)
                    callback?.onError(e)
                }
                
                LipsyncLogger.d("AudioPlayer", " Streaming stop completed successfully")
                LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop() - About to invoke completion callback")
                
                // Now all resources are actually ready
                onComplete?.invoke()
                
                LipsyncLogger.d("🔍 CALLBACK_TRACE", "AudioPlayer.stop() - Completion callback invoked")
            }
            return
        }
        
        mediaPlayer?.let { player ->
            if (playing.get()) {
                try {
                    // prepare follows stop because a stopped MediaPlayer must be prepared again
                    // before start; here it is synchronous, so the player is ready again when stop
                    // returns.
                    player.stop()
                    player.prepare()
                    playing.set(false)
                    LipsyncLogger.d("AudioPlayer", "Audio playback stopped")
                    onComplete?.invoke()
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Error stopping playback", e)
                    callback?.onError(e)
                    // onComplete is still called after an error so callers waiting on it are not
                    // left hanging.
                    onComplete?.invoke()
                }
            } else {
                onComplete?.invoke()
            }
        } ?: run {
            onComplete?.invoke()
        }
    }
    
    /**
     * Soft stop - pause and seek to 0, but keep MediaPlayer instance alive
     */
    fun softStop() {
        // Pauses and flushes the track, dropping buffered audio, but the writer thread and the
        // track stay alive. Because that thread's pre-roll is already done, chunks enqueued later
        // go straight to the track without waiting for the threshold. releaseMediaPlayer here also
        // clears playing.
        if (isStreaming.get()) {
            try {
                audioTrack?.pause()
            } catch (_: Throwable) {}
            try {
                audioTrack?.flush()
            } catch (_: Throwable) {}
            releaseMediaPlayer()
            playing.set(false)
            return
        }
        
        mediaPlayer?.let { player ->
            try {
                // Pausing and seeking to 0 keeps the player prepared, so play can restart it
                // without preparing again.
                player.pause()
                player.seekTo(0)
                playing.set(false)
                LipsyncLogger.d("AudioPlayer", "Audio soft-stopped")
            } catch (e: Exception) {
                LipsyncLogger.e("AudioPlayer", "Error in soft stop", e)
                callback?.onError(e)
            }
        }
    }
    
    /**
     * Prepares the MediaPlayer to read audio data from the given file path.
     */
    fun prepareFromFile(filePath: String) {
        if (isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "prepareFromFile() ignored in streaming mode")
            return
        }
        
        try {
            // The previous player is released first so only one exists. Preparation is
            // asynchronous, and onPrepared arrives later.
            releaseMediaPlayer()
            prepareMediaPlayer(filePath)
            LipsyncLogger.d("AudioPlayer", "Audio prepared from file: $filePath")
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "Error preparing audio from file", e)
            callback?.onError(e)
        }
    }
    
    /**
     * Prepare audio from URI
     */
    fun prepareFromUri(context: Context, uri: Uri): Result<Boolean> {
        // Returns success(false) when ignored in streaming mode. It returns success(true) once
        // async preparation has started, not when it finishes, and failure when setup throws. The
        // context parameter is used instead of the class's own.
        if (isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "prepareFromUri() ignored in streaming mode")
            return Result.success(false)
        }

        try {
            releaseMediaPlayer()
            
            // Same setup as prepareMediaPlayer except the data source is a content URI resolved
            // through the given context.
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(context, uri)
                setOnPreparedListener { mp ->
                    LipsyncLogger.d("AudioPlayer", "MediaPlayer prepared from URI, duration: ${mp.duration}")
                    callback?.onPrepared()
                }
                // A natural end loops only when looping is on and there is no end limit; for
                // example, play(500, -1, true) restarts at 500, while play(500, 2000, true)
                // reaching the file end is reported as completion.
                setOnCompletionListener { mp ->
                    if (!looping || endPositionMs != -1L) {
                        playing.set(false)
                        callback?.onCompletion()
                        LipsyncLogger.d("AudioPlayer", "Audio playback completed")
                    } else {
                        mp.seekTo(startPositionMs.toInt())
                        mp.start()
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
                // the completion listener.
                setOnErrorListener { mp, what, extra ->
                    LipsyncLogger.e("AudioPlayer", "MediaPlayer error: what=$what, extra=$extra")
                    playing.set(false)
                    callback?.onError(Exception("MediaPlayer error: $what, $extra"))
                    true
                }
                prepareAsync()
            }
            
            LipsyncLogger.d("AudioPlayer", "Audio preparing from URI: $uri")
            return Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "Error preparing audio from URI", e)
            callback?.onError(e)
            return Result.failure(e)
        }
    }
    
    /**
     * Prepares the MediaPlayer from base64 PCM16 data (converts to WAV and loads).
     */
    fun prepareFromBase64PCM16(
        base64Data: String,
        sampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2
    ) {
        if (isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "prepareFromBase64PCM16() ignored in streaming mode; use enqueueBase64PCM16Chunk() instead.")
            return
        }
        
        // The whole buffer becomes a cache WAV file with a complete header, and is then loaded
        // like any other file.
        try {
            LipsyncLogger.d("AudioPlayer", "Preparing audio from base64 PCM16 data")
            
            releaseMediaPlayer()
            
            // Write PCM16 to WAV file
            val tempWavFile = writePcm16ToWav(base64Data, sampleRate, channels, sampleWidth)
            
            // Load the WAV file with MediaPlayer
            prepareMediaPlayer(tempWavFile.absolutePath)
            
            LipsyncLogger.d("AudioPlayer", "Audio prepared from base64 PCM16, temp file: ${tempWavFile.absolutePath}")
            
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "Error preparing audio from base64 PCM16", e)
            callback?.onError(e)
        }
    }
    
    /**
     * Prepares the MediaPlayer from an asset file, copied to the cache first.
     */
    fun prepareFromAsset(assetFileName: String) {
        if (isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "prepareFromAsset() ignored in streaming mode")
            return
        }
        
        try {
            // A failure to copy or open the asset is caught below and reported through onError.
            releaseMediaPlayer()
            
            // Copy asset to cache dir
            val cachedFile = copyAssetToCache(assetFileName)
            
            // Load file into MediaPlayer
            prepareMediaPlayer(cachedFile.absolutePath)
            
            LipsyncLogger.d("AudioPlayer", "Audio prepared from asset: $assetFileName")
            
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "Error preparing audio from asset", e)
            callback?.onError(e)
        }
    }
    
    /**
     * Set streaming mode
     */
    fun setIsStreaming(isStreaming: Boolean) {
        // Switching the flag frees nothing in the other mode; prepareStreaming and the prepare*
        // methods release what they replace.
        this.isStreaming.set(isStreaming)
    }
    
    /**
     * Prepares AudioTrack-based streaming playback (gated by isStreaming)
     */
    fun prepareStreaming(
        sampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,
        startAfterMs: Int = 200,
        silencePad: Boolean = true
    ) {
        LipsyncLogger.d("AudioPlayer", "🎵 Preparing streaming audio: $sampleRate$channels, width=$sampleWidth")
        
        // This is only a warning: the track and writer thread are still built. But while the flag
        // stays false, enqueued chunks are dropped and play doesn't set the playing flag that ends
        // pre-roll.
        if (!isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "prepareStreaming() called while isStreaming=false; enable it first or use normal prepare* APIs.")
        }
        
        // Stop and release any previous infrastructure
        releaseStreamingResources()
        // Both modes are torn down, so a new track always replaces any old one; this also clears
        // playing.
        releaseMediaPlayer()
        
        // These values feed the frame-size math, the pre-roll threshold and the stream WAV header.
        this.sampleRate = sampleRate
        this.channels = channels
        this.sampleWidth = sampleWidth
        this.startAfterMs = startAfterMs
        this.silencePad = silencePad
        
        // Create AudioTrack with validated configuration
        val channelConfig = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // The track encoding is fixed at 16-bit PCM; sampleWidth affects only the byte math and
        // the WAV header.
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns a negative error code for an unsupported rate or channel mask,
        // which is caught just below before any track is built.
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        
        if (minBuf == AudioTrack.ERROR || minBuf == AudioTrack.ERROR_BAD_VALUE) {
            LipsyncLogger.e("AudioPlayer", "❌ Invalid audio configuration: sampleRate=$sampleRate, channels=$channels")
            callback?.onError(Exception("Invalid audio configuration"))
            return
        }
        
        // The buffer is eight times the minimum, with a floor of 16384 bytes; for example, a
        // minimum of 1920 gives 16384, and 4000 gives 32000. The writer thread's staging buffer
        // uses the same size.
        val trackBuf = maxOf(minBuf * 8, 16384)
        LipsyncLogger.d("AudioPlayer", "🔍 Creating fresh AudioTrack: rate=$sampleRate, channels=$channels, minBuf=$minBuf, trackBuf=$trackBuf")
        
        try {
            // MODE_STREAM lets the writer thread push audio continuously instead of loading one
            // static buffer.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(encoding)
                        .build()
                )
                .setBufferSizeInBytes(trackBuf)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            
            // Verify AudioTrack was created successfully
            val trackState = audioTrack?.state
            // The builder can return a track that failed to initialize, so the state is checked
            // and a bad track is released before reporting.
            if (trackState != AudioTrack.STATE_INITIALIZED) {
                LipsyncLogger.e("AudioPlayer", "❌ AudioTrack not properly initialized: state=$trackState")
                audioTrack?.release()
                audioTrack = null
                callback?.onError(Exception("Cannot create AudioTrack"))
                return
            }
            
            LipsyncLogger.d("AudioPlayer", "✅ Fresh AudioTrack created successfully: state=$trackState")
            applyPlaybackSpeed()
            
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "❌ Failed to create AudioTrack", e)
            audioTrack?.release()
            audioTrack = null
            callback?.onError(Exception("Cannot create AudioTrack: ${e.message}"))
            return
        }
        
        // The writer thread starts only after a working track exists; each early return above
        // leaves no thread running.
        startStreamThread(trackBuf)
        LipsyncLogger.d("AudioPlayer", "✅ Streaming prepared: $sampleRate$channels, width=$sampleWidth, startAfter=$startAfterMs")
    }
    
    /**
     * Enqueue a base64 PCM16 chunk for streaming playback and append to WAV file
     */
    fun enqueueBase64PCM16Chunk(base64Chunk: String) {
        if (!isStreaming.get()) {
            LipsyncLogger.w("AudioPlayer", "enqueueBase64PCM16Chunk() ignored because isStreaming=false")
            return
        }
        
        try {
            // Decoding errors go to onError and the chunk is neither queued nor written.
            val bytes = Base64.decode(base64Chunk, Base64.DEFAULT)
            
            // Create streaming WAV file if needed
            if (streamOutput == null) {
                // The header starts with a size of 0; stop patches the real sizes once the stream
                // ends.
                val wavHeader = buildWavHeader(0, sampleRate, channels, sampleWidth)
                // Opened in truncate mode. The reset nulls streamOutput but keeps streamFile, so a
                // chunk enqueued after stop rewrites the same file from the start.
                val output = FileOutputStream(streamFile!!, false)
                output.write(wavHeader)
                streamOutput = output
                LipsyncLogger.d("AudioPlayer", "WAV stream file created: ${streamFile!!.absolutePath}")
            }
            
            // Write to file
            streamOutput!!.write(bytes)
            // Counts only bytes written to the file; stop uses this total to fix the header.
            streamBytesWritten += bytes.size
            
            // Add to queue for AudioTrack
            pcmQueue.offer(bytes)
            
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "", e)
            callback?.onError(e)
        }
    }
    
    /**
     * Release all resources
     */
    fun release() {
        // The streaming stop resets on a background thread; wait for it before releasing the track
        val stopped = CountDownLatch(1)
        try {
            stop { stopped.countDown() }
        } catch (_: Throwable) { stopped.countDown() }
        // Waits at most 2 seconds for the streaming reset and ignores whether it finished. In
        // MediaPlayer mode stop calls back synchronously, so the latch has already been counted
        // down by now.
        stopped.await(2, TimeUnit.SECONDS)
        releaseMediaPlayer()
        releaseStreamingResources()
        // Cleared last so errors raised while releasing can still reach the callback.
        callback = null
    }
    
    // Private helper methods
    
    private fun releaseMediaPlayer() {
        // Stops only if playing, then releases. Clearing playing also ends any mp-progress loop.
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
        playing.set(false)
    }
    
    /**
     * setDataSource throws for a missing or unreadable path, and every caller catches that.
     * prepareAsync returns at once, and readiness is signalled through onPrepared.
     */
    private fun prepareMediaPlayer(path: String) {
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            setDataSource(path)
            setOnPreparedListener { mp ->
                LipsyncLogger.d("AudioPlayer", "MediaPlayer prepared, duration: ${mp.duration}")
                callback?.onPrepared()
            }
            // Same looping rule as the URI path: restart here only when looping with no end limit.
            setOnCompletionListener { mp ->
                if (!looping || endPositionMs != -1L) {
                    playing.set(false)
                    callback?.onCompletion()
                    LipsyncLogger.d("AudioPlayer", "Audio playback completed")
                } else {
                    mp.seekTo(startPositionMs.toInt())
                    mp.start()
                }
            }
            setOnErrorListener { mp, what, extra ->
                LipsyncLogger.e("AudioPlayer", "MediaPlayer error: what=$what, extra=$extra")
                playing.set(false)
                callback?.onError(Exception("MediaPlayer error: $what, $extra"))
                true
            }
            prepareAsync() // Use async to prevent blocking
        }
    }
    
    /**
     * Polls every 50 ms, so an end limit is detected late by up to one interval; for example, with
     * end 3000 and checks at 2990 and 3040, the loop or pause happens at 3040. The player is
     * captured once when the thread starts.
     */
    private fun startMediaProgressThread() {
        progressThread?.interrupt()
        progressThread = thread(name = "mp-progress") {
            val mp = mediaPlayer ?: return@thread
            while (playing.get()) {
                try {
                    val cur = mp.currentPosition.toLong()
                    val dur = mp.duration.toLong()
                    
                    callback?.onProgressUpdate(cur, dur)
                    
                    // endPositionMs > 0 means -1 and 0 both disable the limit.
                    if (endPositionMs > 0 && mp.currentPosition >= endPositionMs) {
                        if (looping) {
                            mp.seekTo(startPositionMs.toInt())
                        } else {
                            // Pausing and clearing playing ends this loop after the current
                            // iteration, and the completion is reported from this thread.
                            mp.pause()
                            playing.set(false)
                            callback?.onCompletion()
                        }
                    }
                    
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Progress track err", e)
                    break
                }
            }
        }
    }
    
    private fun startStreamThread(trackBuf: Int) {
        // Ensure any existing thread is properly terminated and reset
        if (streamThread != null || streamActive.get()) {
            LipsyncLogger.d("AudioPlayer", "🛑 Stopping existing streaming infrastructure before setup")
            streamActive.set(false)
            
            streamThread?.interrupt()
            
            // Wait for the thread to finish, with a timeout
            try {
                // Joins for up to 2 seconds; the reference is dropped afterwards even if the old
                // thread is still alive.
                streamThread?.join(2000) // 2 second timeout
            } catch (e: InterruptedException) {
                LipsyncLogger.w("AudioPlayer", "⚠️ Interrupted while waiting for stream thread to stop")
                Thread.currentThread().interrupt()
            }
            
            // Force cleanup
            streamThread = null
        }
        
        // Clear any interrupted status that might prevent new thread from running
        Thread.interrupted()
        
        // Clear any existing queue data
        pcmQueue.clear()
        
        // Create fresh streaming resources
        streamFile = File(context.cacheDir, "stream_${System.currentTimeMillis()}.wav")
        // Each session gets a new file name and a zeroed byte count; the file appears on disk with
        // the first enqueued chunk.
        streamBytesWritten = 0
        
        // Start new thread
        streamActive.set(true)
        // The writer first loops in pre-roll until playing is set and enough audio is queued.
        // After that it repeatedly drains the queue into the track, or pads with silence when the
        // queue is empty, until streamActive is cleared.
        streamThread = thread(name = "pcm-stream-player") {
            // Audio priority lowers the risk of underruns while this thread keeps the track fed.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val frameByteBuf = ByteArray(trackBuf)
            var fill = 0
            // Local to this thread: once pre-roll completes it never waits for the threshold
            // again, even after pause or softStop.
            var prerollDone = false
            
            while (streamActive.get()) {
                // Handle pre-roll logic first
                if (!prerollDone) {
                    if (playing.get()) {
                        // Buffered duration of the queued bytes, scaled by playback speed
                        val currentPcmSize = pcmQueue.sumOf { it.size }
                        val bytesPerFrame = sampleWidth * if (channels == 1) 1 else 2
                        // For example, 9600 queued bytes of mono 16-bit audio are 4800 frames, or
                        // 200 ms at 24000 Hz; at speed 2.0 that counts as 100 ms, so twice the
                        // data is needed to reach a 200 ms threshold.
                        val currentEquivalentDurationMs = ((currentPcmSize / bytesPerFrame) * 1000L / sampleRate / playbackSpeed).toInt()
                        
                        // With startAfterMs of 0 the track starts as soon as playing is set, even
                        // with an empty queue.
                        if (currentEquivalentDurationMs >= startAfterMs) {
                            audioTrack?.play()
                            startStreamProgressThread()
                            // In streaming mode onPrepared means playback has actually begun, and
                            // it is called from this writer thread.
                            callback?.onPrepared()
                            prerollDone = true
                        }
                    }
                    
                    if (!prerollDone) {
                        // Polls every 5 ms; an interrupt during the wait ends the thread.
                        try { Thread.sleep(5) } catch (_: InterruptedException) { break }
                        continue
                    }
                }
                
                // Drain the queue into the track buffer
                var chunk: ByteArray? = pcmQueue.poll()
                if (chunk != null) {
                    fill = 0
                    while (chunk != null) {
                        // Copies as much of the chunk as fits in the staging buffer's free space.
                        val toCopy = minOf(chunk.size, trackBuf - fill)
                        System.arraycopy(chunk, 0, frameByteBuf, fill, toCopy)
                        fill += toCopy
                        
                        // For example, with a 16384-byte buffer, a 10000-byte chunk fits whole and
                        // the next chunk is polled; if that next chunk is 10000 bytes, only 6384
                        // fit, so the full buffer is flushed and the remaining 3616 bytes are
                        // written directly.
                        if (toCopy >= chunk.size) {
                            // Whole chunk fit; flush once the buffer is full
                            if (fill >= trackBuf && fill > 0) {
                                writeToTrack(frameByteBuf, 0, fill)
                                fill = 0
                            }
                            chunk = pcmQueue.poll()
                            continue
                        }
                        
                        // Chunk did not fit: flush the buffer, then write the rest of the chunk directly
                        if (fill > 0) {
                            writeToTrack(frameByteBuf, 0, fill)
                            fill = 0
                        }
                        // The leftover is written straight from the chunk rather than staged;
                        // breaking here lets the outer loop poll again.
                        writeToTrack(chunk, toCopy, chunk.size - toCopy)
                        break
                    }
                    
                    // Flushes any partial buffer left after the queue ran empty mid-drain.
                    if (fill > 0) {
                        writeToTrack(frameByteBuf, 0, fill)
                        fill = 0
                    }
                } else {
                    // Pad with silence while the queue is empty
                    if (silencePad) {
                        if (silenceMs > 0) {
                            // Silence length in bytes is frames times bytes per frame; for
                            // example, 30 ms at 24000 Hz mono 16-bit is 1440 bytes in one write.
                            val silenceFrames = ((silenceMs.toLong() * sampleRate) / 1000L).toInt()
                            val bytesPerFrame = sampleWidth * if (channels == 1) 1 else 2
                            var silenceLeft = silenceFrames * bytesPerFrame
                            val zeroBuf = ByteArray(minOf(silenceLeft, 8192))
                            
                            while (silenceLeft > 0 && streamActive.get()) {
                                val toWrite = minOf(silenceLeft, zeroBuf.size)
                                // Padded silence advances the track's head position, so reported
                                // streaming progress includes gaps.
                                val n = audioTrack?.write(zeroBuf, 0, toWrite, AudioTrack.WRITE_BLOCKING) ?: 0
                                // When nothing is written, or no track exists, this padding round
                                // ends; a restored interrupt makes the thread's next sleep throw
                                // at once.
                                if (n <= 0) {
                                    try { Thread.sleep(1) } catch (_: InterruptedException) { 
                                        LipsyncLogger.d("AudioPlayer", "🔄 WriteSilence interrupted, exiting gracefully")
                                        Thread.currentThread().interrupt()
                                    }
                                    break
                                } else {
                                    silenceLeft -= n
                                }
                            }
                        }
                    } else {
                        // Without padding, an empty queue is polled every 2 ms.
                        try { Thread.sleep(2) } catch (_: InterruptedException) { break }
                    }
                }
            }
            
            // Cleanup when exiting stream thread - but only pause/flush, don't release
            try {
                // The thread only pauses and flushes on exit; the reset or release path decides
                // whether the track is stopped or released.
                audioTrack?.pause()
            } catch (_: Throwable) {}
            try {
                audioTrack?.flush()
            } catch (_: Throwable) {}
        }
        
        LipsyncLogger.d("AudioPlayer", "🔄 Streaming infrastructure setup complete - thread created")
    }
    
    private fun startStreamProgressThread() {
        progressThread?.interrupt()
        progressThread = thread(name = "stream-progress") {
            while (playing.get()) {
                try {
                    // Same head-to-milliseconds conversion as currentPosition; this loop ends when
                    // playing is cleared or the thread is interrupted.
                    val cur = 1000L * ((audioTrack?.playbackHeadPosition ?: 0).toLong()) / sampleRate
                    callback?.onProgressUpdate(cur, -1L)  // -1 = duration unknown
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "Stream progress err", e)
                    break
                }
            }
        }
    }
    
    private fun resetStreamingResources(onComplete: (() -> Unit)?) {
        try {
            LipsyncLogger.d("AudioPlayer", "🧹 Starting callback-based streaming resources reset...")
            streamActive.set(false)
            // Clearing streamActive ends the writer's loop, and the interrupt wakes it from any
            // sleep; the caller doesn't wait for it.
            streamThread?.interrupt()
            
            // Wait on a separate thread instead of blocking the caller
            thread(name = "streaming-reset-waiter") {
                try {
                    // Wait for thread to finish (with timeout)
                    streamThread?.join(1000) // Max 1 second wait
                    // The reference is dropped after the 1-second join even if the writer hasn't
                    // exited.
                    streamThread = null
                    
                    playing.set(false)
                    
                    // Stop and flush AudioTrack but DO NOT release it  
                    audioTrack?.let { track ->
                        try {
                            // The track is paused if playing, flushed and stopped, but kept.
                            // release() or the next prepareStreaming frees it through
                            // releaseStreamingResources.
                            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                                track.pause()
                            }
                            track.flush()
                            track.stop()
                            LipsyncLogger.d("AudioPlayer", "✅ AudioTrack reset successfully (not released)")
                        } catch (e: Exception) {
                            LipsyncLogger.w("AudioPlayer", "⚠️ Error resetting AudioTrack: ${e.message}")
                            // If reset fails, then release as fallback
                            try {
                                // Only if resetting throws is the track released and dropped as a
                                // fallback.
                                track.release()
                                audioTrack = null
                                LipsyncLogger.d("AudioPlayer", "🔄 AudioTrack released after reset failure")
                            } catch (releaseError: Exception) {
                                LipsyncLogger.e("AudioPlayer", "❌ Error releasing AudioTrack after reset failure", releaseError)
                            }
                        }
                    }
                    
                    pcmQueue.clear()
                    
                    // Close the streaming output stream for next use
                    streamOutput?.close()
                    // Nulling the stream means the next enqueued chunk reopens streamFile and
                    // writes a fresh header.
                    streamOutput = null
                    // Zeroing here is why stop copies the count before starting the reset.
                    streamBytesWritten = 0
                    
                    LipsyncLogger.d("AudioPlayer", "🔄 Streaming resources reset completed - ready for next session")
                    
                    // Now call completion callback
                    onComplete?.invoke()
                    
                } catch (e: Exception) {
                    LipsyncLogger.e("AudioPlayer", "❌ Error in streaming reset waiter thread", e)
                    // Still call completion callback even on error
                    onComplete?.invoke()
                }
            }
        } catch (e: Exception) {
            // Reached if the waiter thread can't be started; the completion is still called so
            // stop's caller is not left waiting.
            LipsyncLogger.e("AudioPlayer", "❌ Error starting streaming resources reset", e)
            onComplete?.invoke() // Ensure callback is invoked
        }
    }
    
    /**
     * Synchronous teardown that blocks the caller for up to 1 second on the join. Unlike the
     * reset, it releases the track and drops the reference even if releasing throws.
     */
    private fun releaseStreamingResources() {
        try {
            streamActive.set(false)
            streamThread?.interrupt()
            streamThread?.join(1000) // wait thread stop
            streamThread = null
            
            // Stop AudioTrack to prevent system warnings
            audioTrack?.let { track ->
                try {
                    if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        track.pause()
                    }
                    track.flush()
                    track.stop()
                    track.release()
                    LipsyncLogger.d("AudioPlayer", "✅ AudioTrack released completely")
                } catch (e: Exception) {
                    LipsyncLogger.w("AudioPlayer", "⚠️ Error releasing AudioTrack: ${e.message}")
                }
            }
            audioTrack = null
            
            pcmQueue.clear()
            // The byte counter isn't touched here; startStreamThread zeroes it for the next
            // session.
            streamOutput?.close()
            streamOutput = null
            
            LipsyncLogger.d("AudioPlayer", "🧹 Streaming resources released completely")
            
        } catch (e: Exception) {
            LipsyncLogger.e("AudioPlayer", "❌ Error releasing streaming resources", e)
        }
    }
    
    /**
     * Loops until every byte is written or streamActive is cleared, advancing past partial writes.
     * A zero or negative result sleeps 2 ms and retries, so with no track the loop idles until
     * streamActive is cleared. Only ERROR_DEAD_OBJECT ends the write early; other error codes are
     * retried.
     */
    private fun writeToTrack(bytes: ByteArray, offset: Int, length: Int) {
        var off = offset
        var left = length
        
        while (left > 0 && streamActive.get()) {
            val wrote = audioTrack?.write(bytes, off, left, AudioTrack.WRITE_BLOCKING) ?: 0
            if (wrote > 0) {
                off += wrote
                left -= wrote
            } else {
                try {
                    Thread.sleep(2) 
                } catch (_: InterruptedException) { 
                    // The interrupt flag is restored for the writer loop, and the unwritten rest
                    // of this buffer is dropped.
                    Thread.currentThread().interrupt()
                    break 
                }
                
                if (wrote == AudioTrack.ERROR_DEAD_OBJECT) {
                    // The track is dead (e.g. killed in the background); stop writing
                    break
                }
            }
        }
    }
}
