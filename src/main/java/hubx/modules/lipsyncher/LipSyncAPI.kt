package hubx.modules.lipsyncher

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Hybrid API
 * 
 * This API provides a high-level interface for lip-sync functionality while
 * delegating to the native com.dorlania.lipsyncher.LipSyncAPI framework.
 *
 */
class LipSyncAPI private constructor() {
    
    companion object {
        /**
         * Used as the log tag for every message from this API.
         */
        private const val TAG = "LipSyncAPI"
        
        /** Default avatar name */
        const val DEFAULT_AVATAR_NAME = "redhead_animated"
        
        /** Singleton instance of the LipSync API */
        @JvmStatic
        val shared = LipSyncAPI()
    }
    
    
    // Coroutine scope for async operations
    private val apiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    /**
     * Starts as IDLE. Written only through setState, which posts asynchronously.
     */
    private val _state = MutableLiveData(LipSyncState.IDLE)
    val state: LiveData<LipSyncState> = _state
    /** The state last set, which _state delivers later on the main thread. */
    @Volatile private var lastState = LipSyncState.IDLE
    
    private val _currentFrame = MutableLiveData<Bitmap?>(null)
    val currentFrame: LiveData<Bitmap?> = _currentFrame
    
    private val _performanceReport = MutableLiveData<PerformanceReport?>(null)
    val performanceReport: LiveData<PerformanceReport?> = _performanceReport
    
    // LiveData for queue fill ratio monitoring
    private val _queueFillRatio = MutableLiveData(0f)
    /**
     * Mirrors bufferFillRatio through postValue. The value stays 0 until the native side first
     * reports a ratio.
     */
    val queueFillRatio: LiveData<Float> = _queueFillRatio
    
    /**
     * Invoked on Main through apiScope. Set to null by release.
     */
    var onError: ((String) -> Unit)? = null
    var onFpsChanged: ((Float) -> Unit)? = null
    var onInfoUpdate: ((String) -> Unit)? = null
    /**
     * Unlike the other callbacks, this one is invoked directly from the native callback's thread,
     * not on Main.
     */
    var onQueueFillRatioChanged: ((Float) -> Unit)? = null
    /**
     * Set from the native FPS callback before onFpsChanged is dispatched, so it may already hold
     * the new value when read elsewhere.
     */
    var meanFps: Float = 0.0f
        private set
    var bufferSizeMin: Int = 0
        private set
    var bufferSize: Int = 0
        private set
    var bufferSizeMax: Int = 0
        private set
    var bufferFillRatio: Float = 0.0f
        private set
    
    /**
     * Callback for state changes
     */
    var onStateChanged: ((LipSyncState) -> Unit)? = null
    
    private var context: Context? = null
    private var imageView: ImageView? = null

    /** Identifies the session from a successful initialize until cleanup. */
    private var sessionUUID: String? = null
    val hasActiveSession: Boolean get() = sessionUUID != null
    fun getSessionUUID(): String? = sessionUUID
    
    // Reference to the native com.dorlania.lipsyncher.LipSyncAPI implementation
    internal val nativeAPI = com.dorlania.lipsyncher.LipSyncAPI.shared
    
    /**
     * Holds the figures used in performance reports. It is published through performanceReport,
     * which starts as null.
     */
    data class PerformanceReport(
        val totalProcessingTime: Long,
        val wav2lipInferenceTime: Long,
        val enhancerInferenceTime: Long,
        val frameRate: Float,
        val processedFrames: Int,
        val averageProcessingTime: Float
    )
    
    /**
     * Cleans up all resources and connections.
     */
    suspend fun cleanup(): Result<Boolean> = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "Cleaning up LipSync resources...")
            // Only the wrapper state and context are cleared. Native callbacks, the ImageView and
            // the listeners stay in place. Use release to drop those.
            setState(LipSyncState.IDLE)
            context = null
            sessionUUID = null
            Log.d(TAG, "Cleanup completed successfully")
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup", e)
            Result.failure(e)
        }
    }
    /**
     * Feeds a base64 PCM chunk into the streaming queue.
     * 
     * @param base64Chunk Base64-encoded PCM audio chunk
     * @param isLastChunk Whether this is the last chunk
     * @return Result indicating if the feed operation was successful
     */
    suspend fun feedChunk(base64Chunk: String, isLastChunk: Boolean = false): Result<Boolean> = withContext(Dispatchers.IO) {
        // Runs on IO. The work receives this instance to update state and callbacks.
        feedChunkWork(base64Chunk, isLastChunk)
    }
    
    /**
     * Convenience method to get current queue fill ratio (0.0-1.0 for progress bars)
     */
    fun getCurrentQueueFillRatio(): Float = _queueFillRatio.value ?: 0f
    
    /**
     * Convenience method to get current state as string
     */
    fun getCurrentState(): String = getStateValue().name
    
    /**
     * Convenience method to get current state as enum
     */
    fun getStateValue(): LipSyncState = _state.value ?: LipSyncState.IDLE
    
    /**
     * Returns current performance information
     */
    fun getPerformanceInfo(): Map<String, Any> = mapOf(
        "meanFps" to meanFps,
        "bufferFillRatio" to bufferFillRatio,
        "bufferSizeMin" to bufferSizeMin,
        "bufferSize" to bufferSize,
        "bufferSizeMax" to bufferSizeMax
    )
    
    /**
     * Resumes the playback of the idle animation.
     */
    fun idleResume() {
        // Errors are not returned to the caller. They are only logged and sent to onError.
        try {
            Log.d(TAG, "▶️ Resuming idle animation...")
            nativeAPI.idleResume()
            Log.d(TAG, "✅ Idle mode resumed successfully")
        } catch (error: Exception) {
            Log.e(TAG, "❌ Failed to resume idle animation", error)
            callOnError("Failed to resume idle animation: ${error.message}")
        }
    }
    
    /**
     * Stops the playback of the idle animation.
     */
    fun idleStop() {
        // Same error handling as idleResume.
        try {
            Log.d(TAG, "🛑 Stopping idle animation...")
            nativeAPI.idleStop()
            Log.d(TAG, "✅ Idle mode stopped successfully")
        } catch (error: Exception) {
            Log.e(TAG, "❌ Failed to stop idle animation", error)
            callOnError("Failed to stop idle animation: ${error.message}")
        }
    }
    
    /**
     * Initializes the LipSync framework.
     * This method MUST be called before any other operations.
     * 
     * @param context Android context
     * @param avatarName Optional avatar name (defaults to "redhead_animated")
     * @return Result indicating success or failure
     */
    suspend fun initialize(
        context: Context,
        isLowQualityMode: Boolean = false,
        idleFrameCount: Int = 10,
        avatarName: String = DEFAULT_AVATAR_NAME
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            this@LipSyncAPI.context = context
            Log.i(TAG, "🚀 Initializing LipSync Framework with avatar: $avatarName")
            
            // State and info are published before the native callbacks are wired and native
            // initialize is called. Wiring first lets state and errors raised during native
            // initialization reach this API.
            setState(LipSyncState.INITIALIZING)
            callOnInfoUpdate("Initializing system...")
            
            // Setup callbacks first
            setupNativeAPICallbacks()
            
            // Delegate to native API
            val result = nativeAPI.initialize(context, isLowQualityMode, idleFrameCount, avatarName)
            
            if (result.isSuccess) {
                sessionUUID = UUID.randomUUID().toString()
                setState(LipSyncState.READY)
                callOnInfoUpdate("Framework ready")
                Log.i(TAG, "✅ LipSync Framework initialized successfully")
                Result.success(true)
            } else {
                // A missing native exception yields "null" in the message. The failure then
                // carries a new Exception with this text.
                val error = "Native framework initialization failed: ${result.exceptionOrNull()?.message}"
                Log.e(TAG, error)
                setState(LipSyncState.ERROR)
                callOnError(error)
                // The native exception is passed through when present, so callers see the original
                // cause.
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Framework initialization failed", e)
            // Exceptions thrown by the wrapper itself, such as from wiring callbacks, end here.
            // The state becomes ERROR either way.
            setState(LipSyncState.ERROR)
            callOnError("Initialization failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Sets up callbacks to receive events from the native framework.
     * This bridges the native implementation with our API callbacks.
     */
    private fun setupNativeAPICallbacks() {
        // State changes
        nativeAPI.onStateChanged = { nativeState ->
            val apiState = when (nativeState.name) {
                "IDLE" -> LipSyncState.IDLE
                "INITIALIZING" -> LipSyncState.INITIALIZING
                "BENCHMARKING" -> LipSyncState.BENCHMARKING
                "READY" -> LipSyncState.READY
                "AUDIO_LOADED" -> LipSyncState.AUDIO_LOADED
                "PLAYING" -> LipSyncState.PLAYING
                "PAUSED" -> LipSyncState.PAUSED
                "ERROR" -> LipSyncState.ERROR
                else -> LipSyncState.IDLE
            }
            setState(apiState)
        }

        // Errors
        nativeAPI.onError = { error ->
            callOnError(error)
        }

        // FPS updates
        nativeAPI.onFpsChanged = { fps ->
            this@LipSyncAPI.meanFps = fps
            callOnFpsChanged(fps)
        }

        // Info updates
        nativeAPI.onInfoUpdate = { info ->
            callOnInfoUpdate(info)
        }
        
        // Queue Fill Ratio changes
        nativeAPI.onQueueFillRatioChanged = { ratio ->
            this@LipSyncAPI.bufferFillRatio = ratio
            // The ratio is the display queue's frame count over its capacity; the lower bound is
            // the preload threshold the display waits for before it plays.
            bufferSizeMax = LipSyncConfigManager.frameQueueCapacity
            bufferSizeMin = LipSyncConfigManager.preloadThreshold
            bufferSize = (ratio * bufferSizeMax).roundToInt()
            _queueFillRatio.postValue(ratio)
            onQueueFillRatioChanged?.invoke(ratio)
        }
        
        // Native states are matched by name, so any native state name not listed becomes IDLE. The
        // fill-ratio callback updates bufferFillRatio and calls onQueueFillRatioChanged on
        // whatever thread the native side uses. The other callbacks are moved to Main.
        Log.d(TAG, "Native framework callbacks configured")
    }
    
    /**
     * Initializes streaming mode for PCM16 audio input.
     * 
     * @param sampleRate Sample rate of the streaming audio (default: 24000)
     * @param channels Number of audio channels (default: 1 - mono)
     * @param sampleWidth Sample width in bytes (default: 2 - 16-bit)
     * @param startAfterMs Buffer time before playback starts in milliseconds (default: 200)
     * @return Result indicating success or failure of streaming initialization
     */
    suspend fun initializeStreaming(
        sampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,
        startAfterMs: Int = 200
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Runs on IO with the defaults described above: 24000 Hz, mono, 2-byte samples, 200 ms
        // before start.
        initializeStreamingWork(sampleRate, channels, sampleWidth, startAfterMs)
    }
    
    /**
     * Loads an audio file for lip sync processing (convenience alias).
     * Use this as an alias for loadAudio().
     */
    suspend fun load(audioAssetName: String, videoAssetName: String = "avatar_loop_video.mp4"): Result<Boolean> {
        return loadAudio(audioAssetName)
    }
    
    /**
     * Loads an audio asset for processing.
     * 
     * @param audioAssetName Name of the audio file in assets (e.g., "audio.wav")
     * @return Result indicating success or failure
     */
    suspend fun loadAudio(audioAssetName: String): Result<Boolean> = withContext(Dispatchers.IO) {
        loadAudioWork(audioAssetName)
    }
    
    /**
     * Loads audio from base64-encoded PCM16 data.
     * 
     * @param base64Data Base64-encoded PCM16 audio data
     * @param sampleRate Sample rate of the audio data (default: 24000 Hz)
     * @param channels Number of audio channels (default: 1 - mono)
     * @param sampleWidth Sample width in bytes (default: 2 - 16-bit)
     * @return Result indicating success or failure of audio processing
     */
    suspend fun loadAudioFromBase64PCM16(
        base64Data: String,
        sampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        loadAudioFromBase64PCM16Work(base64Data, sampleRate, channels, sampleWidth)
    }
    
    /**
     * Prepares loading of streaming PCM16 audio.
     * 
     * @param sampleRate Sample rate of the streaming audio (default: 24000)
     * @param channels Number of audio channels (default: 1 - mono)
     * @param sampleWidth Sample width in bytes (default: 2 - 16-bit)
     * @param startAfterMs Buffer time before playback starts in milliseconds (default: 200)
     * @return Result indicating success or failure of streaming audio processing
     */
    suspend fun loadAudioFromStreamingPCM16(
        sampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,
        startAfterMs: Int = 200
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        loadAudioFromStreamingPCM16Work(sampleRate, channels, sampleWidth, startAfterMs)
    }
    
    /**
     * Loads an audio file from a URI.
     * 
     * @param audioUri Audio file URI
     * @return Result indicating success or failure
     */
    suspend fun loadAudioFromUri(audioUri: Uri): Result<Boolean> = withContext(Dispatchers.IO) {
        loadAudioFromUriWork(audioUri)
    }
    
    /**
     * Pauses the lip synchronization process.
     * The animation can be resumed later.
     * 
     * @return Result indicating success or failure
     */
    fun pause(): Result<Boolean> {
        return try {
            Log.i(TAG, "⏸️ Pausing lip sync...")
            
            // Returns the native Result unchanged. On failure the state is left as it was and
            // onError is not called, unlike pauseLipSync.
            val result = nativeAPI.pause()
            
            if (result.isSuccess) {
                setState(LipSyncState.PAUSED)
                callOnInfoUpdate("Lip sync paused")
                Log.i(TAG, "✅ Lip sync paused successfully")
                result
            } else {
                Log.w(TAG, "Native framework pause returned failure: ${result.exceptionOrNull()?.message}")
                result
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Pause failed", e)
            callOnError("Pause failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Pauses the synchronization. Standard naming alias.
     * @return Result indicating if the pause operation was successful
     */
    suspend fun pauseLipSync(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "⏸️ Pausing lip sync...")
            
            val result = nativeAPI.pause()
            
            if (result.isSuccess) {
                setState(LipSyncState.PAUSED)
                callOnInfoUpdate("Lip sync paused")
                Log.i(TAG, "✅ Lip sync paused successfully")
                // Unlike pause(), failure here also fires onError and wraps a message when the
                // native side gives no exception.
                Result.success(true)
            } else {
                val error = "Failed to pause lip sync: ${result.exceptionOrNull()?.message}"
                Log.w(TAG, error)
                callOnError(error)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Pause failed", e)
            callOnError("Pause failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Starts or resumes the lip synchronization process.
     * Playback of audio and animation will begin.
     * 
     * @return Result indicating success or failure
     */
    fun play(): Result<Boolean> {
        return try {
            Log.i(TAG, "▶️ Starting lip sync playback...")
            
            // Same contract as pause(): a native failure is returned as is, with no state change
            // and no onError. startLipSync reports failures through onError.
            val result = nativeAPI.play()
            
            if (result.isSuccess) {
                setState(LipSyncState.PLAYING)
                callOnInfoUpdate("Lip sync started")
                Log.i(TAG, "✅ Lip sync started successfully")
                result
            } else {
                Log.w(TAG, "Native framework play returned failure: ${result.exceptionOrNull()?.message}")
                result
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Play failed", e)
            callOnError("Play failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Releases managed resources and clears all callbacks.
     */
    fun release() {
        Log.i(TAG, "🗑️ Releasing framework resources...")
        try {
            // Only the launches already queued are cancelled: shared is a single instance, so
            // apiScope stays usable for the callbacks and stopAsync of a later initialize.
            apiScope.coroutineContext.cancelChildren()
            onStateChanged = null
            onError = null
            onFpsChanged = null
            onInfoUpdate = null
            onQueueFillRatioChanged = null
            // Also passes null to the native side, detaching it from the view.
            setImageView(null)
            setState(LipSyncState.IDLE)
            Log.i(TAG, "✅ Framework resources released")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error during release", e)
        }
    }
    
    /**
     * Resets the lip sync state for new session
     */
    fun reset(): Result<Boolean> {
        return try {
            Log.i(TAG, "🔄 Resetting lip sync state...")
            
            // Reset to ready state
            if (lastState == LipSyncState.PLAYING) {
                // stopAsync only queues stop(), so the state is set to READY below before the
                // native stop has run. If that stop later fails, onError fires after this reset
                // already returned success.
                stopAsync()
            }
            
            // Set whatever the previous state was, including ERROR or PAUSED. Only PLAYING
            // triggers a stop.
            setState(LipSyncState.READY)
            _currentFrame.postValue(null)
            callOnInfoUpdate("System reset - ready for next session")
            
            Log.i(TAG, "✅ Lip sync reset successfully")
            Result.success(true)
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Reset failed", e)
            callOnError("Reset failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Resumes the synchronization operation.
     * @return Result indicating if the resume operation was successful
     */
    fun resume(): Result<Boolean> {
        return try {
            Log.i(TAG, "▶️ Resuming lip sync...")
            
            val result = nativeAPI.resume()
            
            if (result.isSuccess) {
                setState(LipSyncState.PLAYING)
                callOnInfoUpdate("Lip sync resumed")
                Log.i(TAG, "✅ Lip sync resumed successfully")
                result
            } else {
                Log.w(TAG, "Native framework resume returned failure: ${result.exceptionOrNull()?.message}")
                result
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Resume failed", e)
            callOnError("Resume failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Returns the ImageView where the video output is rendered.
     */
    fun getImageView(): ImageView? = imageView
    
    /**
     * Sets the ImageView where the video output will be rendered.
     *
     * @param imageView The ImageView instance to use for rendering.
     */
    fun setImageView(imageView: ImageView?) {
        this.imageView = imageView
        // The native side receives the same reference, including null.
        nativeAPI.setImageView(imageView) // Connect to native framework
        Log.d(TAG, "ImageView connected to native Lipsyncher framework")
    }
    
    /**
     * Sets the performance emulation mode.
     *
     * @param option The performance mode to emulate.
     */
    fun setPerformanceEmulation(option: String) {
        Log.d(TAG, "Performance emulation set to: $option")
        callOnInfoUpdate("Performance emulation: $option")
    }
    
    /**
     * Starts the lip synchronization process with the loaded audio.
     * Begins processing and animating the avatar in sync with the audio.
     * 
     * @return Result indicating success or failure
     */
    suspend fun startLipSync(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "▶️ Starting lip sync playback...")
            
            // Same native call as play(), but run on IO, and failure is reported through onError
            // as well as the Result.
            val result = nativeAPI.play()
            
            if (result.isSuccess) {
                setState(LipSyncState.PLAYING)
                callOnInfoUpdate("Lip sync started")
                Log.i(TAG, "✅ Lip sync started successfully")
                Result.success(true)
            } else {
                val error = "Failed to start lip sync: ${result.exceptionOrNull()?.message}"
                Log.e(TAG, error)
                callOnError(error)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Play failed", e)
            callOnError("Play failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Stops the lip sync processing completely and returns to READY state.
     * 
     * @return Result indicating success or failure
     */
    suspend fun stop(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "⏹️ Stopping lip sync...")
            
            val result = nativeAPI.stop()
            
            if (result.isSuccess) {
                // A successful stop goes back to READY, not IDLE, so new audio can be loaded
                // without initializing again.
                setState(LipSyncState.READY)
                callOnInfoUpdate("Lip sync stopped")
                Log.i(TAG, "✅ Lip sync stopped successfully")
                Result.success(true)
            } else {
                val error = "Failed to stop lip sync: ${result.exceptionOrNull()?.message}"
                Log.w(TAG, error)
                callOnError(error)
                Result.failure(result.exceptionOrNull() ?: Exception(error))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Stop failed", e)
            callOnError("Stop failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Asynchronous helper to stop without waiting for completion.
     * Standard alias for stop().
     * @return Result indicating if the stop operation was successful
     */
    fun stopAsync(): Result<Boolean> {
        // Launch coroutine in API scope for async stop
        apiScope.launch {
            // The result of stop() is dropped. Failures show up only through onError, and the
            // returned success says nothing about the stop itself.
            this@LipSyncAPI.stop()
        }
        // Return immediate success - the actual stop will happen asynchronously
        return Result.success(true)
    }
    
    // MARK: - State Management and Callbacks
    
    /**
     * Internal state update with side-effect callbacks.
     */
    internal fun setState(newState: LipSyncState) {
        // The check compares with the last state set, not the value last delivered on the main
        // thread, so a change made before the main thread runs is not lost.
        if (lastState != newState) {
            Log.d(TAG, "STATE CHANGE: $lastState -> $newState")
            lastState = newState
            // postValue may run on any thread. If several values are posted before the main thread
            // runs, LiveData observers see only the last, while onStateChanged still gets one
            // launch per call.
            _state.postValue(newState)
            // The callback is queued on Main and may run after the state observed through state
            // has moved on.
            callOnStateChanged(newState)
            Log.v(TAG, "State changed to: $newState")
        }
    }
    
    /**
     * Invokes the onError callback safely on the UI thread.
     */
    internal fun callOnError(error: String) {
        // Runs on Main through apiScope. onError is read when the block runs, not when it is
        // queued, so a callback swapped in meanwhile receives the message. SupervisorJob keeps one
        // failing launch from cancelling the scope for later ones.
        apiScope.launch(Dispatchers.Main) {
            onError?.invoke(error)
        }
    }
    
    /**
     * Call FPS callbacks (non-blocking)
     */
    private fun callOnFpsChanged(fps: Float) {
        apiScope.launch(Dispatchers.Main) {
            onFpsChanged?.invoke(fps)
        }
    }
    
    /**
     * Invokes the onInfoUpdate callback safely on the UI thread.
     */
    internal fun callOnInfoUpdate(info: String) {
        apiScope.launch(Dispatchers.Main) {
            onInfoUpdate?.invoke(info)
        }
    }
    
    /**
     * Invokes the onStateChanged callback safely on the UI thread.
     */
    private fun callOnStateChanged(state: LipSyncState) {
        apiScope.launch(Dispatchers.Main) {
            onStateChanged?.invoke(state)
        }
    }

    /**
     * States of the lip sync pipeline.
     */
    enum class LipSyncState {
        /** The system is idle and not performing any operations. */
        IDLE,
        /** The system is currently initializing resources and models. */
        INITIALIZING,
        /** The system is running performance benchmarks. */
        BENCHMARKING,
        /** The system is ready to receive an audio source. */
        READY,
        /** Audio data has been loaded, waiting to start synchronization. */
        AUDIO_LOADED,
        /** The audio and video synchronization is actively playing. */
        PLAYING,
        /** The synchronization is temporarily paused and can be resumed. */
        PAUSED,
        /** An error occurred. */
        ERROR
    }
}
