package com.dorlania.lipsyncher

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.hash.ErrorCallbackJob
import app.hash.FpsCallbackJob
import app.hash.InfoCallbackJob
import app.hash.PauseLipSyncOnMainTask
import app.hash.ResumeLipSyncOnMainJob
import app.hash.StartLipSyncTask
import app.hash.StopFailureReporter
import app.hash.ensureBuffers
import app.hash.ensureModels
import app.hash.stopIdle
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.preload.AvatarPreloadCoordinatorFactory
import com.dorlania.lipsyncher.preload.DefaultAvatarPreloadCoordinatorFactory
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import com.dorlania.lipsyncher.process.Wav2LipPostProcessor
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Core lip-sync facade: holds the framework state and the processors, drives the orchestrator
 * and reports state, errors, info, FPS and queue fill ratio through its callbacks, which always
 * run on the main thread.
 */
class LipSyncAPI private constructor() {

    enum class LipSyncState { IDLE, INITIALIZING, BENCHMARKING, READY, AUDIO_LOADED, PLAYING, PAUSED, ERROR }

    companion object {
        private const val TAG = "LipSyncAPI"
        private const val FPS_WINDOW_FRAMES = 10

        val shared: LipSyncAPI by lazy { LipSyncAPI() }
    }

    /** Callbacks are dispatched here; background work is launched with Dispatchers.IO. */
    private val apiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var onStateChanged: ((LipSyncState) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onFpsChanged: ((Float) -> Unit)? = null
    var onInfoUpdate: ((String) -> Unit)? = null
    var onQueueFillRatioChanged: ((Float) -> Unit)? = null

    var context: Context? = null
    var orchestrator: LipSyncOrchestrator? = null
    var preProcessor: Wav2LipPreProcessor? = null
    var postProcessor: Wav2LipPostProcessor? = null
    var imageProcessor: OptimizedImageProcessor? = null
    var loadedAvatarPath: String = ""

    /** The avatar whose buffers and model are loaded: the one recorded by the last initialization. */
    val currentAvatarDescriptor: String? get() = loadedAvatarPath

    internal val preloadCoordinatorFactory: AvatarPreloadCoordinatorFactory = DefaultAvatarPreloadCoordinatorFactory()

    /** Set by stop() while the orchestrator stops; state changes are ignored until it is cleared. */
    val stateFrozen = AtomicBoolean(false)

    private val _state = MutableLiveData(LipSyncState.IDLE)
    val state: LiveData<LipSyncState> get() = _state
    val lipSyncState: LiveData<LipSyncState> get() = _state

    val queueFillRatio = MutableLiveData<Float>()
    var currentQueueFillRatio: Float? = null

    private var imageView: ImageView? = null
    /** The last pause, which runs in the background: play and resume wait for it. */
    private var pauseJob: Job? = null
    /** The last idle stop, which runs in the background: idleResume waits for it. */
    private var idleStopJob: Job? = null
    private var fpsWindowStartMs = 0L
    private var fpsWindowFrames = 0

    // ---- state, info and error reporting ----

    /**
     * Records the state (at once on the main thread, posted from others) and sends it to
     * onStateChanged on the main thread. Ignored while the state is frozen by stop().
     */
    fun updateState(newState: LipSyncState) {
        if (stateFrozen.get()) {
            LipsyncLogger.d(TAG, "State frozen, ignoring change to $newState")
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) _state.value = newState else _state.postValue(newState)
        apiScope.launch { OnStateChangedDispatcher(this@LipSyncAPI, newState)() }
    }

    fun setState(newState: LipSyncState) = updateState(newState)

    /** Sends an info message to onInfoUpdate on the main thread. */
    fun updateProgress(message: String) {
        apiScope.launch { InfoCallbackJob(this@LipSyncAPI, message) }
    }

    fun setStatus(message: String) = updateProgress(message)
    fun reportProgress(message: String) = updateProgress(message)
    fun notifyStatus(message: String) = updateProgress(message)

    /** Sends an error message to onError on the main thread; the state is left to the caller. */
    fun reportError(message: String) {
        apiScope.launch { ErrorCallbackJob(this@LipSyncAPI, message) }
    }

    fun setError(message: String) = reportError(message)
    fun notifyError(message: String) = reportError(message)

    // ---- initialization ----

    /**
     * Loads the avatar and the model, benchmarks the pipeline and starts the orchestrator with the
     * idle animation. isLowQualityMode and idleFrameCount are accepted for the wrapper's call.
     */
    suspend fun initialize(
        context: Context,
        isLowQualityMode: Boolean,
        idleFrameCount: Int,
        avatarName: String
    ): Result<Boolean> = FrameworkInitializer(this, context, avatarName).run()

    internal suspend fun ensureBuffersInitialized(context: Context, avatarDescriptor: String): Result<Boolean> =
        ensureBuffers(this, context, avatarDescriptor)

    internal suspend fun ensureModelsInitialized(context: Context, avatarDescriptor: String): Result<Boolean> =
        ensureModels(this, context, avatarDescriptor)

    /** Observers must be registered on the main thread. */
    suspend fun setupOrchestratorObservers() = withContext(Dispatchers.Main.immediate) {
        LipSyncObserverSetup(orchestrator!!, this@LipSyncAPI).observe()
    }

    suspend fun startDisplayJobInIdleMode() {
        orchestrator?.startDisplayInIdleMode()
    }

    // ---- audio ----

    suspend fun loadAudio(audioAssetName: String): Result<Boolean> = AssetAudioLoader(this, audioAssetName).run()

    suspend fun loadAudioFromUri(uri: Uri): Result<Boolean> = UriAudioLoader(uri, this).load()

    suspend fun loadAudioFromBase64PCM16(base64Data: String, sampleRate: Int, channels: Int, sampleWidth: Int): Result<Boolean> =
        Base64AudioLoader(base64Data, sampleRate, channels, this, sampleWidth).load()

    suspend fun loadAudioFromStreamingPCM16(sampleRate: Int, channels: Int, sampleWidth: Int, startAfterMs: Int): Result<Boolean> =
        StreamingPcmAudioLoader(sampleRate, channels, sampleWidth, startAfterMs, this).load()

    /** Puts the orchestrator into streaming mode, ready for feedChunk. */
    suspend fun initializeStreaming(sampleRate: Int, channels: Int, sampleWidth: Int, startAfterMs: Int): Result<Boolean> =
        loadAudioFromStreamingPCM16(sampleRate, channels, sampleWidth, startAfterMs)

    suspend fun feedChunk(base64Chunk: String, isLastChunk: Boolean): Result<Boolean> =
        StreamingChunkEnqueuer(this, base64Chunk, isLastChunk)()

    // ---- playback ----

    /**
     * Starts lip sync in the background and returns at once; failures arrive through onError.
     * Played again while PAUSED (or while a pause is under way) with the pipeline still running,
     * it resumes instead.
     */
    fun play(): Result<Boolean> {
        val orchestrator = orchestrator ?: return notInitialized()
        val paused = _state.value == LipSyncState.PAUSED || pauseJob?.isActive == true
        if (paused && orchestrator.isLipSyncRunning.value == true) return resume()
        updateState(LipSyncState.PLAYING)
        apiScope.launch(Dispatchers.IO) { StartLipSyncTask(this@LipSyncAPI, orchestrator)() }
        return Result.success(true)
    }

    /** Pauses frames and audio in the background, then sets PAUSED. */
    fun pause(): Result<Boolean> {
        val orchestrator = orchestrator ?: return notInitialized()
        pauseJob = apiScope.launch(Dispatchers.IO) {
            orchestrator.pauseLipSync().onFailure { reportError("Pause failed: ${it.message}") }
            PauseLipSyncOnMainTask(this@LipSyncAPI)()
        }
        return Result.success(true)
    }

    /** Resumes frames and audio in the background, once any pause has finished, then sets PLAYING. */
    fun resume(): Result<Boolean> {
        val orchestrator = orchestrator ?: return notInitialized()
        val pending = pauseJob
        apiScope.launch(Dispatchers.IO) {
            pending?.join()
            orchestrator.resumeLipSync().onFailure { reportError("Resume failed: ${it.message}") }
            ResumeLipSyncOnMainJob(this@LipSyncAPI)
        }
        return Result.success(true)
    }

    /**
     * Freezes the state, stops the orchestrator and applies the outcome on the main thread:
     * READY on success, the current state and an error otherwise.
     */
    suspend fun stop(): Result<Boolean> {
        val orchestrator = orchestrator ?: return notInitialized()
        stateFrozen.set(true)
        return try {
            val result = orchestrator.stopLipSync()
            withContext(Dispatchers.Main.immediate) { StopCompletionHandler(result, this@LipSyncAPI).handle() }
            result.map { true }
        } catch (e: Exception) {
            stateFrozen.set(false)
            withContext(Dispatchers.Main.immediate) { StopFailureReporter(this@LipSyncAPI, e) }
            Result.failure(e)
        }
    }

    /** Stops playback, then the idle animation. */
    fun idleStop() {
        val orchestrator = orchestrator ?: return
        idleStopJob = apiScope.launch(Dispatchers.IO) { stopIdle(this@LipSyncAPI, orchestrator) }
    }

    /** Restarts the idle animation that idleStop stopped, once that stop has finished. */
    fun idleResume() {
        val orchestrator = orchestrator ?: return
        val pending = idleStopJob
        if (pending == null || pending.isCompleted) orchestrator.idleResume()
        else apiScope.launch { pending.join(); orchestrator.idleResume() }
    }

    private fun notInitialized(): Result<Boolean> {
        val error = "Framework not initialized"
        LipsyncLogger.e(TAG, error)
        reportError(error)
        return Result.failure(IllegalStateException(error))
    }

    // ---- display ----

    fun setImageView(imageView: ImageView?) {
        this.imageView = imageView
    }

    /** Shows the frame's display bitmap in the ImageView, on the main thread. A null frame is ignored. */
    fun updateCurrentFrame(lipSyncData: LipSyncData?) {
        val bitmap = lipSyncData?.decompressForDisplay() ?: return
        val view = imageView ?: return
        apiScope.launch(Dispatchers.Main.immediate) { view.setImageBitmap(bitmap) }
    }

    /**
     * Times each run of FPS_WINDOW_FRAMES displayed frames and reports their frame rate to
     * onFpsChanged. Called on the main thread for each frame.
     */
    fun updatePerformanceMetrics(lipSyncData: LipSyncData?) {
        if (lipSyncData == null) return
        val nowMs = SystemClock.elapsedRealtime()
        if (fpsWindowFrames++ == 0) fpsWindowStartMs = nowMs
        if (fpsWindowFrames > FPS_WINDOW_FRAMES) {
            val elapsedMs = nowMs - fpsWindowStartMs
            fpsWindowStartMs = nowMs
            fpsWindowFrames = 1
            if (elapsedMs > 0) {
                val fps = FPS_WINDOW_FRAMES * 1000f / elapsedMs
                apiScope.launch { FpsCallbackJob(this@LipSyncAPI, fps) }
            }
        }
    }
}
