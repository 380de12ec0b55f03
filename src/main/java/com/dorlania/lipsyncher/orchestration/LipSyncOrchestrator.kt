package com.dorlania.lipsyncher.orchestration

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.coroutine.ChunkProcessorLoop
import app.coroutine.ClearRunningStateAfterFailedStart
import app.coroutine.ClearRunningStateAfterStop
import app.coroutine.DisplayCompletedCleanup
import app.coroutine.DisplayObserverBinder
import app.coroutine.HandleMessageLambda
import app.coroutine.LogClearRunningCallback
import app.coroutine.MessageFlowMonitor
import app.coroutine.PeriodicCheckLambda
import app.coroutine.StartAutoPlayLambda
import app.coroutine.StartAutoPlayOnLastChunkLambda
import app.coroutine.monitorHealth
import com.dorlania.lipsyncher.audio.AudioPlayer
import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one lip-sync pipeline: the [FrameProducerJob] that renders frames, the [DisplayJob] that
 * shows them, the message channel between the two, and the [AudioPlayer] the display starts
 * with its first frame. Each playback run gets a new [sessionId]; messages of older runs are
 * dropped. One coroutine drains the channel and hands every message to the display and then
 * to the orchestrator itself.
 */
class LipSyncOrchestrator(private val context: Context) : LipSyncCoordinator {

    // LiveData for the API
    val currentLipSyncFrame = MutableLiveData<LipSyncData>()
    val isLipSyncRunning = MutableLiveData(false)
    val lipSyncProgress = MutableLiveData("Ready")
    val queueFillRatio = MutableLiveData(0f)
    val systemHealth = MutableLiveData<SystemHealthStatus>()

    /**
     * Session of the current playback run; a new one is drawn by every startLipSync and cleanup.
     */
    @Volatile
    var sessionId: String = newSessionId()
        private set

    /** True from startLipSync until the run completes or is stopped. */
    val isRunning = AtomicBoolean(false)
    val messageCount = AtomicInteger(0)
    var lastHealthCheck = 0L
    var messageChannelManager: MessageChannelManager? = null

    private var frameProducerJob: FrameProducerJob? = null
    private var displayJob: DisplayJob? = null
    internal var audioPlayer: AudioPlayer? = null
        private set
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var chunkChannel = Channel<Pair<String, Boolean>>(Channel.UNLIMITED)
    private val chunkMutex = Mutex()
    /** Held by a start, a stop and an end-of-run cleanup, so none of them tears down another's run. */
    private val runMutex = Mutex()
    private val chunkCount = AtomicInteger(0)
    private var initialized = false

    @Volatile
    private var streamingMode = false
    private val lastChunkReceived = AtomicBoolean(false)
    private var streamingStartAfterMs = 200

    /**
     * Builds the channel, the producer and the display, wires them, creates the audio player,
     * binds the display's LiveData and starts the message, health and chunk loops.
     */
    suspend fun initialize(config: LipSyncSystemConfig): Result<Boolean> {
        if (initialized) return Result.success(true)
        return try {
            LipsyncLogger.i(TAG, "🚀 Initializing LipSyncOrchestrator...")
            config.validate().getOrThrow()
            val manager = LipSyncJobFactory.createMessageChannelManager(config.channelConfig)
            manager.initialize().getOrThrow()
            messageChannelManager = manager

            val producer = LipSyncJobFactory.createFrameProducer(context, config.productionConfig, this) as FrameProducerJob
            val display = LipSyncJobFactory.createFrameDisplay(context, config.displayConfig, this) as DisplayJob
            coordinate(producer, display).getOrThrow()
            frameProducerJob = producer
            displayJob = display

            val player = AudioPlayer(context)
            audioPlayer = player
            display.setAudioPlayer(player)

            withContext(Dispatchers.Main) { DisplayObserverBinder(display, this@LipSyncOrchestrator).bind() }

            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            chunkChannel = Channel(Channel.UNLIMITED)
            val chunks = chunkChannel
            scope.launch { MessageFlowMonitor(this@LipSyncOrchestrator).run() }
            scope.launch { monitorHealth(this@LipSyncOrchestrator, this) }
            scope.launch { ChunkProcessorLoop(chunks, this@LipSyncOrchestrator).invokeSuspend() }
            if (config.channelConfig.enableMessageLogging) {
                scope.launch { PeriodicCheckLambda(manager).run(this) }
            }

            initialized = true
            LipsyncLogger.i(TAG, "✅ LipSyncOrchestrator initialized")
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ LipSyncOrchestrator initialization failed", e)
            Result.failure(e)
        }
    }

    /**
     * Starts the display, which shows the avatar's idle frames until a run starts.
     */
    suspend fun startDisplayInIdleMode(): Result<Boolean> {
        val display = displayJob ?: return notInitialized()
        return display.start()
    }

    // === Audio ===

    suspend fun prepareAudio(audioPath: String): Result<Boolean> =
        prepareFileAudio(AudioConfig.AudioSource.AssetFile(audioPath)) { prepareFromAsset(audioPath) }

    suspend fun prepareAudioFromUri(uri: Uri): Result<Boolean> =
        prepareFileAudio(AudioConfig.AudioSource.UriFile(context, uri)) { prepareFromUri(context, uri) }

    suspend fun prepareAudioFromBase64PCM16(
        base64Data: String,
        sampleRate: Int,
        channels: Int,
        sampleWidth: Int
    ): Result<Boolean> =
        prepareFileAudio(AudioConfig.AudioSource.Base64PCM16(base64Data, sampleRate, channels, sampleWidth)) {
            prepareFromBase64PCM16(base64Data, sampleRate, channels, sampleWidth)
        }

    /**
     * Opens a stream: chunks then come through [enqueueStreamingChunk], and playback starts by
     * itself once startAfterMs of audio is buffered, or with the last chunk.
     */
    suspend fun prepareAudioFromStreamingPCM16(
        sampleRate: Int,
        channels: Int,
        sampleWidth: Int,
        startAfterMs: Int,
        silencePad: Boolean = true
    ): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        lastChunkReceived.set(false)
        val source = AudioConfig.AudioSource.StreamingPCM16(sampleRate, channels, sampleWidth, startAfterMs)
        val result = producer.configureAudio(audioConfig(source))
        if (result.isFailure) return result
        streamingStartAfterMs = startAfterMs
        withPlayer {
            setIsStreaming(true)
            prepareStreaming(sampleRate, channels, sampleWidth, startAfterMs, silencePad)
        }
        activateStreamingMode()
        return result
    }

    private suspend fun prepareFileAudio(
        source: AudioConfig.AudioSource,
        preparePlayer: AudioPlayer.() -> Unit
    ): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        streamingMode = false
        lastChunkReceived.set(false)
        producer.getAudioSyncManager()?.setStreamingMode(false)
        val result = producer.configureAudio(audioConfig(source))
        if (result.isFailure) return result
        withPlayer {
            setIsStreaming(false)
            preparePlayer()
        }
        return result
    }

    private fun audioConfig(source: AudioConfig.AudioSource) =
        AudioConfig(source, AvatarFrameBuffer.frameCount, LipSyncConfigManager.targetFps)

    private suspend fun withPlayer(block: AudioPlayer.() -> Unit) = withContext(Dispatchers.Main) {
        audioPlayer?.apply {
            playbackSpeed = LipSyncConfigManager.audioPlaybackSpeed
            block()
        }
    }

    // === Playback ===

    /**
     * Starts a run: a new session, the producer configured to start at the display's next
     * frame with all audio frames known so far, then the producer.
     */
    suspend fun startLipSync(): Result<Boolean> = runMutex.withLock { startRun() }

    private suspend fun startRun(): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        val display = displayJob ?: return notInitialized()
        if (!isRunning.compareAndSet(false, true)) {
            LipsyncLogger.d(TAG, "Lip sync already running")
            return Result.success(true)
        }
        return try {
            sessionId = newSessionId()
            producer.setDisplayCompleted(false)
            val totalFrames = producer.getAudioProductionInterface()?.getTotalAudioFrames() ?: 0
            val startFrame = display.getCurrentDisplayFrameIndex() + LipSyncConfigManager.preloadThreshold
            producer.configure(producer.productionConfig.copy(startVideoFrame = startFrame, totalAudioFrames = totalFrames))
            display.assignDisplayIndex(startFrame)
            withContext(Dispatchers.Main) { isLipSyncRunning.value = true }
            LipsyncLogger.i(TAG, "▶️ Starting lip sync: session=$sessionId frames=$totalFrames start=$startFrame")
            val result = producer.start()
            if (result.isFailure) {
                isRunning.set(false)
                withContext(Dispatchers.Main) { ClearRunningStateAfterFailedStart(this@LipSyncOrchestrator).invokeSuspend() }
            }
            result
        } catch (e: Exception) {
            isRunning.set(false)
            LipsyncLogger.e(TAG, "❌ Failed to start lip sync", e)
            Result.failure(e)
        }
    }

    /**
     * Stops the run and returns the display to idle frames.
     */
    suspend fun stopLipSync(): Result<Unit> = runMutex.withLock { stopRun() }

    private suspend fun stopRun(): Result<Unit> {
        val producer = frameProducerJob ?: return notInitialized()
        val display = displayJob ?: return notInitialized()
        return try {
            isRunning.set(false)
            val result = completeSystemCleanup(producer, display, audioPlayer)
            withContext(Dispatchers.Main) { ClearRunningStateAfterStop(this@LipSyncOrchestrator).invokeSuspend() }
            result.map { }
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Failed to stop lip sync", e)
            Result.failure(e)
        }
    }

    /**
     * Pauses the producer, the display and, through the display, the audio.
     */
    suspend fun pauseLipSync(): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        val display = displayJob ?: return notInitialized()
        if (!isRunning.get()) return Result.success(false)
        producer.pause()
        display.pause()
        return sendMessage(LipSyncMessage.PauseDisplay(sessionId)).map { true }
    }

    suspend fun resumeLipSync(): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        val display = displayJob ?: return notInitialized()
        if (!isRunning.get()) return Result.success(false)
        val result = sendMessage(LipSyncMessage.ResumeDisplay(sessionId))
        display.resume()
        producer.resume()
        return result.map { true }
    }

    /**
     * Stops the producer and the display (which drops its frames and remembers its index),
     * waits for the audio to stop, and starts the display again in idle mode.
     */
    suspend fun completeSystemCleanup(
        producer: FrameProducerJob,
        display: DisplayJob,
        player: AudioPlayer?
    ): Result<Boolean> {
        producer.stop()
        display.stop()
        // Messages of the stopped run still in the channel must not reach the restarted display.
        sessionId = newSessionId()
        val audioStopped = CompletableDeferred<Unit>()
        if (player == null) {
            audioStopped.complete(Unit)
        } else {
            withContext(Dispatchers.Main) { player.stop { audioStopped.complete(Unit) } }
        }
        if (withTimeoutOrNull(AUDIO_STOP_TIMEOUT_MS) { audioStopped.await() } == null) {
            LipsyncLogger.w(TAG, "⚠️ Audio stop did not complete in ${AUDIO_STOP_TIMEOUT_MS}ms")
        }
        return display.start()
    }

    /**
     * Ends a run whose frames have all been shown, unless a stop has ended it first. A stream
     * whose last chunk has not arrived yet is prepared again, so later chunks start a new run.
     */
    suspend fun handleDisplayCompletedAfterCleanup(
        audioSyncManager: AudioSyncManager,
        frameProducerJob: FrameProducerJob
    ) = runMutex.withLock { endRun(audioSyncManager, frameProducerJob) }

    private suspend fun endRun(audioSyncManager: AudioSyncManager, frameProducerJob: FrameProducerJob) {
        val display = displayJob ?: return
        // Cleared here, under runMutex, so no start can slip in before this cleanup.
        if (!isRunning.compareAndSet(true, false)) return
        val isFinal = !streamingMode || lastChunkReceived.get()
        frameProducerJob.setDisplayCompleted(true)
        completeSystemCleanup(frameProducerJob, display, audioPlayer)
        if (streamingMode) {
            if (isFinal) {
                audioSyncManager.setStreamingCompleted(true)
                audioSyncManager.setStreamingMode(false)
                streamingMode = false
            } else {
                handleStreamingRecovery()
            }
        }
        withContext(Dispatchers.Main) { LogClearRunningCallback(this@LipSyncOrchestrator).invokeSuspend() }
        LipsyncLogger.i(TAG, "🏁 Lip sync completed (final=$isFinal)")
    }

    // === Streaming ===

    fun isStreamingMode(): Boolean = streamingMode

    fun isLastChunkReceived(): Boolean = lastChunkReceived.get()

    fun activateStreamingMode() {
        streamingMode = true
        LipsyncLogger.d(TAG, "🎵 Streaming mode active")
    }

    /**
     * Queues a base64 PCM16 chunk; chunks are processed one at a time in arrival order.
     */
    suspend fun enqueueStreamingChunk(base64Chunk: String, isLastChunk: Boolean): Result<Boolean> =
        chunkMutex.withLock {
            if (!streamingMode) {
                return Result.failure(IllegalStateException("Streaming mode not active"))
            }
            val chunkId = "chunk-${chunkCount.incrementAndGet()}"
            val isFinal = isLastChunk
            val sent = chunkChannel.trySend(base64Chunk to isFinal)
            LipsyncLogger.v(TAG, "📦 Enqueued $chunkId (last=$isFinal)")
            if (sent.isSuccess) Result.success(true)
            else Result.failure(sent.exceptionOrNull() ?: IllegalStateException("Chunk channel closed"))
        }

    /**
     * Feeds one chunk to the audio player and the mel extraction, then starts playback once
     * enough audio is buffered, or at once with the last chunk.
     */
    suspend fun processChunk(base64Chunk: String, isLastChunk: Boolean) {
        val producer = frameProducerJob ?: return
        if (isLastChunk) lastChunkReceived.set(true)
        withPlayer { enqueueBase64PCM16Chunk(base64Chunk) }
        val result = producer.enqueueStreamingChunk(base64Chunk, isLastChunk)
        if (result.isFailure) {
            LipsyncLogger.w(TAG, "⚠️ Streaming chunk failed: ${result.exceptionOrNull()?.message}")
            return
        }
        if (isRunning.get()) return
        val frames = producer.getAudioSyncManager()?.totalAudioFrames ?: 0
        if (frames <= 0) return
        val bufferedMs = frames * 1000f / LipSyncConfigManager.targetFps
        if (isLastChunk) {
            scope.launch { StartAutoPlayOnLastChunkLambda(this@LipSyncOrchestrator)(this) }
        } else if (bufferedMs >= streamingStartAfterMs) {
            scope.launch { StartAutoPlayLambda(this@LipSyncOrchestrator)(this) }
        }
    }

    fun updateStatus(text: String) {
        LipsyncLogger.d(TAG, "ℹ️ $text")
        lipSyncProgress.postValue(text)
    }

    fun emitStatus(text: String) = updateStatus(text)

    // === Messages ===

    /**
     * Hands a message to the display on the main thread, where its timer runs.
     */
    suspend fun handleMessage(message: LipSyncMessage) {
        val display = displayJob ?: return
        withContext(Dispatchers.Main) { HandleMessageLambda(display, message)() }
    }

    /**
     * The orchestrator's own part: the end of a run, and the display's throttle requests.
     */
    suspend fun handleOrchestratorMessage(message: LipSyncMessage) {
        val producer = frameProducerJob ?: return
        when (message) {
            is LipSyncMessage.DisplayCompleted -> {
                if (message.sessionId != sessionId) {
                    LipsyncLogger.d(TAG, "Ignoring DisplayCompleted of an old session")
                    return
                }
                val audioSyncManager = producer.getAudioSyncManager() ?: return
                if (isRunning.get()) {
                    scope.launch {
                        DisplayCompletedCleanup(this@LipSyncOrchestrator, audioSyncManager, producer).invokeSuspend()
                    }
                }
            }
            is LipSyncMessage.ThrottleProduction -> producer.throttleProduction()
            is LipSyncMessage.RemoveThrottle -> producer.removeThrottle()
            else -> Unit
        }
    }

    suspend fun sendMessage(message: LipSyncMessage): Result<Unit> {
        val manager = messageChannelManager ?: return notInitialized()
        return try {
            manager.getProducerChannel().send(message)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // === LipSyncCoordinator ===

    /**
     * Connects the producer and the display to the message channel and initializes both.
     */
    override suspend fun coordinate(producer: FrameProducer, display: FrameDisplay): Result<Boolean> {
        val manager = messageChannelManager ?: return notInitialized()
        producer.setLipSyncMessageChannel(manager.getProducerChannel())
        if (display is DisplayJob) {
            display.setMessageChannelManager(manager)
            // The message monitor is the channel's one consumer and forwards every message
            // to the display, so the display does not drain it too.
            display.messageChannel = null
        }
        producer.initialize().onFailure { return Result.failure(it) }
        return display.initialize()
    }

    /**
     * Brings the display's pause state in line with the producer's.
     */
    override suspend fun synchronizeStates(): Result<Boolean> {
        val producer = frameProducerJob ?: return notInitialized()
        val display = displayJob ?: return notInitialized()
        if (producer.isPaused() && !display.isPaused()) display.pause()
        if (!producer.isPaused() && display.isPaused()) display.resume()
        return Result.success(producer.getState() != JobState.ERROR && display.getState() != JobState.ERROR)
    }

    override fun monitorJobs(): JobHealthStatus {
        val manager = messageChannelManager
        val stats = manager?.getStatistics()
        return JobHealthStatus(
            isProducerHealthy = frameProducerJob?.getState().let { it != null && it != JobState.ERROR },
            isDisplayHealthy = displayJob?.getState().let { it != null && it != JobState.ERROR },
            messageQueueSize = stats?.currentQueueSize ?: 0,
            maxQueueSize = stats?.maxQueueSize ?: 0,
            isQueueOverflowing = manager?.isOverloaded() ?: false,
            lastHeartbeat = System.currentTimeMillis()
        )
    }

    fun createSystemHealthStatus(health: JobHealthStatus): SystemHealthStatus =
        SystemHealthStatus(
            isProducerHealthy = health.isProducerHealthy,
            isDisplayHealthy = health.isDisplayHealthy,
            channelStats = messageChannelManager?.getStatistics() ?: ChannelStatistics(0, 0, 0, 0, 0, 0.0, false),
            coordinatorStatus = health
        )

    // === Idle and release ===

    fun idleStop() {
        displayJob?.idleStop()
    }

    fun idleResume() {
        displayJob?.idleResume()
    }

    /**
     * Releases the jobs, the player and the channel; initialize builds new ones.
     */
    fun release() {
        LipsyncLogger.i(TAG, "🗑️ Releasing LipSyncOrchestrator")
        isRunning.set(false)
        displayJob?.idleStop()
        audioPlayer?.release()
        frameProducerJob?.release()
        displayJob?.release()
        chunkChannel.close()
        scope.cancel()
        val manager = messageChannelManager
        runBlocking { manager?.shutdown() }
        audioPlayer = null
        frameProducerJob = null
        displayJob = null
        messageChannelManager = null
        initialized = false
    }

    private fun <T> notInitialized(): Result<T> =
        Result.failure(IllegalStateException("LipSyncOrchestrator not initialized"))

    companion object {
        private const val TAG = "LipSyncOrchestrator"
        private const val AUDIO_STOP_TIMEOUT_MS = 2000L

        private fun newSessionId(): String = UUID.randomUUID().toString()
    }
}
