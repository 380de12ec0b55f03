/*
 * Drives the avatar display on the main thread: a self-reposting Handler tick either loops avatar
 * frames from AvatarFrameBuffer while idle, or plays produced lip-sync frames paced against the
 * AudioPlayer position. Produced frames arrive through handleMessage and are parked by frameIndex
 * in orderedBuffer. They then move in consecutive order into a bounded processingQueue, and
 * throttle and unthrottle requests go to the producer channel as that queue fills and drains.
 * checkModeSwitch runs on every tick: it switches to playing once a PlaybackStartFrame has
 * arrived, the display counter has reached the start index, and enough frames are queued or a
 * timeout has passed; it returns to idle and sends DisplayCompleted when production has completed
 * and the queue is empty. currentFrameIndex is the one counter shared by both modes, so the idle
 * loop resumes where playback left off and is saved across stop and start; a MessageChannelManager
 * must be set before onStart, which otherwise fails.
 */
package com.dorlania.lipsyncher.orchestration

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import com.dorlania.lipsyncher.audio.AudioPlayer
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.sync.LipSyncState
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * DisplayJob - shows produced lip-sync frames in order, with an IDLE mode that
 * loops avatar frames while no session is playing.
 */
class DisplayJob(
    context: Context,
    private val lipSyncOrchestrator: LipSyncOrchestrator
) : BaseMessageConsumer("DisplayJob"), FrameDisplay {

    /**
     * Set by onStart and cleared by onStop; while it is false, the timer tick ends its repost
     * chain and handleFrameProduced drops frames.
     */
    private val active = AtomicBoolean(false)
    /**
     * True shows looping avatar frames and false plays the processing queue; only
     * switchToPlayingMode clears it, using compareAndSet, so a second switch is a no-op.
     */
    private val idle = AtomicBoolean(true)
    /**
     * Holds the current picture in both modes without stopping the timer; set by onPause and
     * PauseDisplay, cleared by onResume and ResumeDisplay.
     */
    private val paused = AtomicBoolean(false)
    /**
     * Set by ProductionCompleted; the return to idle in checkModeSwitch waits until this is true
     * and the processing queue is empty.
     */
    private val productionCompleted = AtomicBoolean(false)

    // Playback timing
    private val lastDisplayTimeMs = AtomicLong(0)
    /**
     * Counts idle and played frames together, and getDisplayStatistics reports it.
     */
    private val framesDisplayed = AtomicInteger(0)
    private val startTimeMs = AtomicLong(0)
    /**
     * Copied from LipSyncConfigManager and kept at least 1 by updateQueueCapacity; it bounds
     * processingQueue only, never orderedBuffer.
     */
    private val frameQueueCapacity = AtomicInteger(LipSyncConfigManager.frameQueueCapacity)
    /**
     * Frames in display order, ready to show; filled from orderedBuffer and read by the timer
     * tick.
     */
    private val processingQueue = LinkedBlockingQueue<LipSyncData>()
    /**
     * Counts frames held in both orderedBuffer and processingQueue: it rises on arrival and falls
     * only when a frame is polled from processingQueue, so it can exceed the capacity while frames
     * wait in the buffer.
     */
    private val queuedFrameCount = AtomicInteger(0)
    /**
     * Set by PlaybackStartFrame; the switch out of idle mode needs this to be true.
     */
    private val playbackStarted = AtomicBoolean(false)
    /**
     * Frames keyed by frameIndex that arrived ahead of nextFrameIndex or found processingQueue
     * full; they wait here until the gap before them is filled.
     */
    private val orderedBuffer = mutableMapOf<Int, LipSyncData>()
    /**
     * The frameIndex that must move into processingQueue next; it restarts at 0 for every session,
     * so each session's frames are expected to be numbered from zero.
     */
    private val nextFrameIndex = AtomicInteger(0)

    /**
     * Display index at which playback may begin; -1 means none is assigned and blocks the switch
     * to playing.
     */
    private val startFrameIndex = AtomicInteger(-1) // frame index

    /**
     * Advanced once per idle frame shown, per played frame shown and per late frame dropped, so it
     * counts display steps across both modes and is compared with startFrameIndex.
     */
    private val currentFrameIndex = AtomicInteger(0) // Global display frame counter
    /**
     * Set in onStop so frames arriving during teardown are ignored; cleared only by onStart and
     * PlaybackStartFrame.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * SystemClock.uptimeMillis() at the PlaybackStartFrame, or 0 while no wait is being timed;
     * checkModeSwitch uses it for its fallback timeout.
     */
    private val playbackStartTimeMs = AtomicLong(0)
    private val droppedFrameCount = AtomicInteger(0)
    /**
     * Tick period and pacing unit; the default of 50 ms matches 20 fps until targetFps is read.
     */
    private var frameDurationMs = AtomicLong(50)

    // LiveData for UI updates
    val currentFrame = MutableLiveData<LipSyncData?>(null)
    val displayProgress = MutableLiveData<String>("Ready")
    private val displayActive = MutableLiveData<Boolean>(false)
    private val queueStatus = MutableLiveData<String>("Empty")
    /**
     * Queued frames divided by capacity, posted by updateQueueFillRatio; buffered frames count
     * too, so values above 1 are possible.
     */
    val queueFillRatio = MutableLiveData<Float>(0f)

    private var frameUpdateCallback: ((LipSyncData) -> Unit)? = null

    /**
     * Ticks are posted to the main looper, so the frame callback and all mode and queue handling
     * in the tick run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Prevents a second tick chain from being posted; cleared by stopMainThreadTimer or by a tick
     * that finds the job inactive.
     */
    private val timerRunning = AtomicBoolean(false)
    /**
     * Position in the avatar loop; it is taken modulo AvatarFrameBuffer.frameCount when used, so
     * it may grow past the frame count.
     */
    private val idleFrameIndex = AtomicInteger(0)
    /**
     * Written in onStop and consumed once by the next onStart, with hasSavedFrameIndex marking
     * that a value is waiting.
     */
    private val savedFrameIndex = AtomicInteger(0)
    private val hasSavedFrameIndex = AtomicBoolean(false)
    // Statistics for debugging
    private val receivedMessageCount = AtomicInteger(0)
    private val receivedFrameCount = AtomicInteger(0)
    private val bufferedFrameCount = AtomicInteger(0)
    private val dequeuedFrameCount = AtomicInteger(0)
    private val playingDisplayedCount = AtomicInteger(0)
    private val idleFrameCount = AtomicInteger(0)

    // Audio support for LipSync mode
    private var audioPlayer: AudioPlayer? = null
    /**
     * Set when playback mode is chosen; displayFrame then starts audio with the next frame it
     * shows, so picture and sound begin together.
     */
    private val audioStartPending = AtomicBoolean(false)

    private var mainThreadTimer: Runnable? = null

    /**
     * True from a sent ThrottleProduction until a sent RemoveThrottle, so each threshold crossing
     * produces one message.
     */
    private val throttled = AtomicBoolean(false)

    /**
     * Wall-clock time of the last posted progress text, used to allow at most one update per
     * second.
     */
    private var lastProgressUpdateMs = 0L

    private var messageChannelManager: MessageChannelManager? = null

    /**
     * Replaced in onInitialize and configure; its targetFps sets frameDurationMs and the
     * audioTimeMs of idle frames.
     */
    private var config = DisplayConfig()

    /**
     * Set AudioPlayer for audio-video sync
     */
    fun setAudioPlayer(audioPlayer: AudioPlayer?) {
        // Only the reference is swapped and a player that is already playing is not stopped here;
        // with null, syncFramesToAudio shows one frame per tick without audio pacing.
        this.audioPlayer = audioPlayer
        LipsyncLogger.i("DisplayJob", "🎵 AudioPlayer ${if (audioPlayer != null) "injected" else "cleared"}")
    }

    /**
     * Set the MessageChannelManager to receive consumer channel from
     */
    fun setMessageChannelManager(manager: MessageChannelManager?) {
        // onStart requires this manager, and it supplies the producer channel used for
        // DisplayCompleted and throttle messages.
        this.messageChannelManager = manager
        LipsyncLogger.i("DisplayJob", "📨 MessageChannelManager ${if (manager != null) "set" else "cleared"}")

        // Subscribe to consumer channel immediately (the orchestrator clears it again, as its
        // message monitor is the channel's one consumer and forwards each message here)
        try {
            manager?.getConsumerChannel()?.let { internalChannel ->
                setLipSyncMessageChannel(internalChannel)
                LipsyncLogger.i("DisplayJob", "✅ Consumer channel set successfully")
            } ?: run {
                LipsyncLogger.w("DisplayJob", "⚠️ Consumer channel is null")
            }
        } catch (e: Exception) {
            LipsyncLogger.e("DisplayJob", "❌ Failed to set consumer channel", e)
        }
    }

    /**
     * Get current AudioPlayer for synchronization
     */
    fun getAudioPlayer(): AudioPlayer? = audioPlayer

    /**
     * Get current display frame index for progress tracking
     */
    fun getCurrentDisplayFrameIndex(): Int = currentFrameIndex.get()

    /**
     * Replaces any earlier callback, and onRelease clears it; pushFrameToUi invokes it for every
     * idle and played frame.
     */
    override fun setFrameUpdateCallback(callback: (LipSyncData) -> Unit) {
        frameUpdateCallback = callback
    }

    companion object {
        private const val TAG = "DisplayJob"
    }

    override suspend fun onInitialize(): Result<Boolean> {
        return try {
            // Integer division, so 30 fps gives 33 ms, and a targetFps of 0 throws, which the
            // catch below turns into a failure result; updateFrameDuration recomputes the value
            // from config a few steps later.
            frameDurationMs = AtomicLong( 1000L / LipSyncConfigManager.targetFps.toLong())
            LipsyncLogger.i(TAG, "🚀 Initializing DisplayJob with IDLE mode support...")

            // The AvatarFrameBuffer should already be initialized by this point
            if (!AvatarFrameBuffer.isInitialized()) {
                // Idle frames and decode state both come from AvatarFrameBuffer, so initialization
                // fails here rather than start without it.
                return Result.failure(Exception("AvatarFrameBuffer not initialized"))
            }

            LipsyncLogger.i(TAG, "✅ AvatarFrameBuffer already initialized")

            // Configure display settings, falling back to defaults
            config = try {
                DisplayConfig(
                    targetFps = LipSyncConfigManager.targetFps,
                    enableProgressUpdates = true
                )
            } catch (e: Exception) {
                LipsyncLogger.w(TAG, "⚠️ Failed to get config from LipSyncConfigManager, using defaults: ${e.message}")
                DisplayConfig()
            }

            // Must follow the config assignment, because updateFrameDuration reads
            // config.targetFps.
            updateFrameDuration()
            updateQueueCapacity()
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ DisplayJob initialization failed", e)
            Result.failure(e)
        }
    }

    override suspend fun onStart(): Result<Boolean> {
        return try {
            LipsyncLogger.i(TAG, "🚀 Starting display job with IDLE mode...")

            // Throttle and completion messages go through this manager's producer channel, so
            // starting without it is refused.
            if (messageChannelManager == null) {
                LipsyncLogger.e(TAG, "❌ MessageChannelManager not available")
                return Result.failure(IllegalStateException("MessageChannelManager not available"))
            }

            // Start as active
            active.set(true)
            // Cleared so that a start after onStop accepts frames again.
            stopping.set(false)

            // Default to IDLE mode
            idle.set(true)
            paused.set(false)
            productionCompleted.set(false)

            // Wall-clock start, used for the uptime in getDisplayStatistics.
            startTimeMs.set(System.currentTimeMillis())
            lastDisplayTimeMs.set(0)

            updateFrameDuration()
            updateQueueCapacity()
            // resetCounters zeroes idleFrameIndex and currentFrameIndex, so the saved index must
            // be restored after this call, not before it.
            resetCounters()
            processingQueue.clear()
            orderedBuffer.clear()
            queuedFrameCount.set(0)
            nextFrameIndex.set(0)

            // queue state
            throttled.set(false)

            // Continue from the frame index saved on the last stop, if any
            if (hasSavedFrameIndex.compareAndSet(true, false)) {
                // Example: a stop at currentFrameIndex 340 makes this start show avatar frame 340
                // modulo frameCount first, rather than frame 0.
                idleFrameIndex.set(savedFrameIndex.get().coerceAtLeast(0))
            } else {
                idleFrameIndex.set(0)
            }
            // -1 blocks playback until a PlaybackStartFrame assigns a start index.
            startFrameIndex.set(-1)
            currentFrameIndex.set(idleFrameIndex.get())
            // Both decode calls get the index the idle loop will show first, so AvatarFrameBuffer
            // starts decoding from that frame.
            AvatarFrameBuffer.initializeRuntimeDecodeState(idleFrameIndex.get())
            AvatarFrameBuffer.resetProducerDecodeLane(idleFrameIndex.get())

            // Stop any audio that is still playing
            audioPlayer?.let { player ->
                try {
                    // softStop is called only on a playing player; a failure is logged and the
                    // start goes on.
                    if (player.isPlaying) {
                        player.softStop()
                        LipsyncLogger.i(TAG, "🔊 Audio playback stopped on display job start")
                    } else {
                        LipsyncLogger.i(TAG, "🔊 Audio playback already stopped")
                    }
                } catch (e: Exception) {
                    LipsyncLogger.e(TAG, "❌ Error stopping audio playback: ${e.message}")
                }
            }

            // Start recurring display timer
            startMainThreadTimer()

            displayProgress.postValue("Display active (IDLE mode)")
            displayActive.postValue(true)
            changeState(JobState.RUNNING)

            LipsyncLogger.i(TAG, "✅ Display job started successfully in IDLE mode")
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Failed to start display job", e)
            Result.failure(e)
        }
    }

    /**
     * Only the flag changes: the timer keeps ticking and both display paths return early, while
     * audio is paused only by the PauseDisplay message.
     */
    override suspend fun onPause(): Result<Boolean> {
        return try {
            LipsyncLogger.i(TAG, "⏸️ Pausing display job...")
            LipsyncLogger.i(TAG, "⏸️ DISPLAY PAUSED")
            paused.set(true)
            displayProgress.postValue("Display paused")
            LipsyncLogger.i(TAG, "✅ Display job paused")
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Failed to pause display job", e)
            Result.failure(e)
        }
    }

    override suspend fun onResume(): Result<Boolean> {
        return try {
            LipsyncLogger.i(TAG, "▶️ Resuming display job...")
            LipsyncLogger.i(TAG, "▶️ DISPLAY RESUMED")
            paused.set(false)
            // The status text names whichever mode the display is in when it resumes.
            displayProgress.postValue(if (idle.get()) "Display active (IDLE mode)" else "Display active (LipSync mode)")
            displayActive.postValue(true)
            LipsyncLogger.i(TAG, "✅ Display job resumed")
            Result.success(true)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Failed to resume display job", e)
            Result.failure(e)
        }
    }

    override suspend fun onStop(): Result<Boolean> {
        return try {
            // Set first, so handleFrameProduced rejects frames that arrive while the rest of the
            // teardown runs.
            stopping.set(true)
            // Remember where the display stopped so the next start continues from there
            savedFrameIndex.set(currentFrameIndex.get().coerceAtLeast(0))
            hasSavedFrameIndex.set(true)
            active.set(false)
            // Removes the pending tick; a tick that is already running returns at its checks
            // without reposting.
            stopMainThreadTimer()

            // The display is left in idle mode, so a later start begins with the avatar loop.
            idle.set(true)
            nextFrameIndex.set(0)
            receivedFrameCount.set(0)
            playbackStarted.set(false)
            bufferedFrameCount.set(0)
            dequeuedFrameCount.set(0)
            queuedFrameCount.set(0)
            throttled.set(false)
            startFrameIndex.set(-1)
            productionCompleted.set(false)
            playbackStartTimeMs.set(0)
            droppedFrameCount.set(0)

            audioPlayer?.let { player ->
                try {
                    if (player.isPlaying) {
                        player.softStop()
                        LipsyncLogger.i(TAG, "🔊 Audio playback stopped on display job start")
                    } else {
                        LipsyncLogger.i(TAG, "🔊 Audio playback already stopped")
                    }
                } catch (e: Exception) {
                    LipsyncLogger.e(TAG, "❌ Error stopping audio playback: ${e.message}")
                }
            }

            // Produced frames are released before the collections are cleared, while frames in the
            // Inactive state, the state idle frames are built with, are not released.
            synchronized(processingQueue) {
                for (frame in processingQueue) {
                    if (frame.lipSyncState != LipSyncState.Inactive) {  // Don't release idle
                        frame.release()
                    }
                }
                processingQueue.clear()
            }

            synchronized(orderedBuffer) {
                for (frame in orderedBuffer.values) {
                    if (frame.lipSyncState != LipSyncState.Inactive) {  // Don't release idle
                        frame.release()
                    }
                }
                orderedBuffer.clear()
            }
            updateQueueFillRatio()

            // Runtime decode state is cleared here and rebuilt from the saved index in the next
            // onStart.
            AvatarFrameBuffer.clearRuntimeDecodeState()
            displayProgress.postValue("Display stopped - IDLE mode")
            // Sent on every stop, including one in the middle of a session, using the
            // orchestrator's current session id.
            sendDisplayCompleted(LipSyncMessage.DisplayCompleted(lipSyncOrchestrator.sessionId))
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only the callback is dropped; the timer and the queues are handled by onStop.
     */
    override fun onRelease() {
        frameUpdateCallback = null
        LipsyncLogger.i(TAG, "🗑️ DisplayJob resources released")
    }

    /**
     * Resume the recurring display timer
     */
    fun idleResume() {
        // Restarts the tick chain without touching modes or queues; it does nothing if a chain is
        // already running, and if the job is not active the first tick ends the chain again.
        startMainThreadTimer()
    }

    /**
     * Stop the recurring display timer
     */
    fun idleStop() {
        // Halts ticks while keeping all state, so idleResume continues with the same indices.
        stopMainThreadTimer()
    }

    private fun startMainThreadTimer() {
        // Allows one tick chain at a time; a second call while one is running returns without
        // posting.
        if (timerRunning.get()) return
        timerRunning.set(true)
        // Ticks are scheduled at absolute uptimes counted from this base, not relative to when
        // each tick finished.
        var nextTime = SystemClock.uptimeMillis()
        val newtimer = object : Runnable {
            override fun run() {
                try {
                    // Returning without reposting ends the runnable chain. Only
                    // startMainThreadTimer posts it again, so an inactive display also clears
                    // timerRunning to let the next start post a new chain.
                    if (!active.get()) {
                        timerRunning.set(false)
                        return
                    }
                    // stopMainThreadTimer clears this flag, so a tick already running when its
                    // callback was removed returns here without reposting.
                    if (!timerRunning.get()) return

                    // Runs before the drain and the display step, so frames parked in
                    // orderedBuffer move up and a due mode switch takes effect before this tick
                    // picks its frame.
                    checkModeSwitch() // Check for mode transition
                    // Drain message channel and process messages (none is set under the
                    // orchestrator, whose message monitor forwards them instead)
                    drainMessageChannel()

                    // The mode is read after checkModeSwitch, so a switch decided on this tick
                    // shows its first frame on the same tick.
                    if (idle.get()) {
                        displayIdleFrame()
                    } else {
                        syncFramesToAudio()
                    }

                    // Counting from the previous due time keeps the cadence fixed: with 40 ms
                    // frames and base T, ticks are due at T+40, T+80 and so on, and a late tick
                    // posts a time already past, so the Handler runs the next one at once and the
                    // schedule catches up.
                    nextTime += frameDurationMs.get()
                    if (timerRunning.get()) {
                        mainHandler.postAtTime(this, nextTime)
                    }
                } catch (e: Exception) {
                    if (timerRunning.get()) {
                        // After an exception the next tick is due 100 ms after the previous due
                        // time instead of one frame later.
                        nextTime += 100 // Fallback 100ms
                        mainHandler.postAtTime(this, nextTime)
                    }
                }
            }
        }
        mainThreadTimer = newtimer
        mainHandler.postAtTime(newtimer, nextTime)
    }

    private fun stopMainThreadTimer() {
        // Returns at once when no chain is running, so repeated stops are harmless.
        if (!timerRunning.get()) return
        timerRunning.set(false)
        // removeCallbacks drops the queued tick, and a tick that is running at this moment stops
        // at its timerRunning check.
        mainThreadTimer?.let { mainHandler.removeCallbacks(it) }
        mainThreadTimer = null
    }

    /**
     * Display the next idle frame from AvatarFrameBuffer
     */
    private fun displayIdleFrame() {
        // A paused display keeps the last idle frame on screen and leaves idleFrameIndex where it
        // is.
        if (paused.get()) return
        try {
            if (AvatarFrameBuffer.isInitialized()) {
                val idleCount = AvatarFrameBuffer.frameCount
                if (idleCount > 0) {
                    // Example: with 120 avatar frames and idleFrameIndex 250, frame 10 is shown.
                    val currentIdleIndex = idleFrameIndex.get() % idleCount

                    // Decode-ahead is requested on every tick; if getDisplayFrameIfReady then
                    // returns null, nothing is shown and no index advances, so the same frame is
                    // asked for on the next tick.
                    AvatarFrameBuffer.primeDisplayDecodeAhead(currentIdleIndex)
                    // Take the idle frame directly from AvatarFrameBuffer
                    AvatarFrameBuffer.getDisplayFrameIfReady(currentIdleIndex)?.let { idleBitmap ->
                        val idleFrame = LipSyncData(
                            frameIndex = currentIdleIndex,
                            performanceMetrics = null,
                            audioTimeMs = (1000 / config.targetFps * currentIdleIndex).toLong(),
                            displayBitmap = idleBitmap,
                            lipSyncState = LipSyncState.Inactive
                        )
                        // The audioTimeMs above is (1000 / targetFps) * index in integer math, so
                        // frame 10 at 30 fps gives 330 ms; the Inactive state keeps the release
                        // loops from freeing these bitmaps.
                        pushFrameToUi(idleFrame)

                        framesDisplayed.incrementAndGet()
                        idleFrameCount.incrementAndGet()
                        idleFrameIndex.incrementAndGet()
                        // currentFrameIndex moves with the idle loop, so idle ticks count toward
                        // reaching the start index in checkModeSwitch.
                        currentFrameIndex.incrementAndGet()
                    }
                }
            }
        } catch (e: Exception) {
            // Idle frames are best-effort; skip this tick on failure
        }
    }

    /**
     * Handle production completion
     */
    private fun handleProductionCompleted(completed: LipSyncMessage.ProductionCompleted) {
        if (completed.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        // Marked first; if frames remain, checkModeSwitch returns to idle once the queue is empty.
        productionCompleted.set(true)
        LipsyncLogger.i(TAG, "🏁 Production completed, frames in queue: ${queuedFrameCount.get()}")

        // Completion with nothing queued or buffered ends the session here, without waiting for a
        // drain on a later tick.
        if (queuedFrameCount.get() == 0 && processingQueue.isEmpty() && orderedBuffer.isEmpty()) {
            // No frames to process, safe to go to IDLE immediately
            LipsyncLogger.i(TAG, "✅ No frames in queue, switching to IDLE mode immediately")
            idle.set(true)
            // The idle loop picks up at the current display index, so the avatar continues from
            // the same frame rather than jumping back to frame 0.
            idleFrameIndex.set(currentFrameIndex.get())
            // The session ends here, so its state is cleared for the next one, as checkModeSwitch
            // does after a drain.
            productionCompleted.set(false)
            playbackStarted.set(false)
            nextFrameIndex.set(0)
            startFrameIndex.set(-1)

            //clear producer
            AvatarFrameBuffer.resetProducerDecodeLane(currentFrameIndex.get())
            AvatarFrameBuffer.primeDisplayDecodeAhead(currentFrameIndex.get())
            // Sent on this path as well, because checkModeSwitch sends DisplayCompleted only when
            // it leaves playing mode.
            sendDisplayCompleted(LipSyncMessage.DisplayCompleted(lipSyncOrchestrator.sessionId))

            return
        }

        // There are still frames to process - stay in ACTIVE mode until drained
        val queueCapacity = frameQueueCapacity.get().coerceAtLeast(1)
        LipsyncLogger.i(
            TAG,
            "⏳ Queue not empty (${queuedFrameCount.get()} frames, processing: ${processingQueue.size}/$queueCapacity, buffer: ${orderedBuffer.size}), " +
                    "waiting for queue to drain before IDLE switch"
        )

        // checkModeSwitch() will handle the transition after queue is empty
        checkModeSwitch()
    }

    /**
     * Handle production error
     */
    private fun handleProductionError(productionError: LipSyncMessage.ProductionError) {
        if (productionError.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        LipsyncLogger.w(TAG, "❌ Production error at frame ${productionError.frameIndex}: ${productionError.exception.message}")

        // Handle error gracefully - fall back to IDLE mode
        idle.set(true)
        idleFrameIndex.set(currentFrameIndex.get())

        // The decode lanes restart at the current display index, as on the other returns to idle.
        AvatarFrameBuffer.resetProducerDecodeLane(currentFrameIndex.get())
        AvatarFrameBuffer.primeDisplayDecodeAhead(currentFrameIndex.get())

        displayProgress.postValue("Production error: ${productionError.exception.message} - IDLE mode")
    }

    /**
     * Handle production progress update
     */
    private fun handleProductionProgress(progress: LipSyncMessage.ProductionProgress) {
        // Progress messages are dropped entirely when the config disables them, before the session
        // is even checked.
        if (!config.enableProgressUpdates) return
        if (progress.sessionId != lipSyncOrchestrator.sessionId) {
            return
        }

        try {
            val currentFrame = progress.frameIndex
            val totalFrames = progress.totalFrames
            // Example: frame 45 of 150 gives 30%, and a totalFrames of 0 or less reports 0%
            // instead of dividing.
            val percentage = if (totalFrames > 0) (currentFrame.toFloat() / totalFrames * 100f) else 0f

            LipsyncLogger.v(TAG, "📊 Production progress: $currentFrame/$totalFrames (${percentage.toInt()}%)")

            // Throttle UI updates (max once per second)
            val now = System.currentTimeMillis()
            // Wall-clock limit: at most one progress text per second reaches the UI, while the
            // verbose log above is written for every message.
            if (now - lastProgressUpdateMs > 1000) {
                lastProgressUpdateMs = now
                displayProgress.postValue("Processing: ${percentage.toInt()}% ($currentFrame/$totalFrames)")
                LipsyncLogger.d(TAG, "📊 Progress updated: ${percentage.toInt()}% ($currentFrame/$totalFrames)")
            }
        } catch (e: Exception) {
            LipsyncLogger.w(TAG, "⚠️ Error handling progress update: ${e.message}")
        }
    }

    /**
     * Handle resume display request
     */
    private fun handleResumeDisplay(request: LipSyncMessage.ResumeDisplay) {
        if (request.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        LipsyncLogger.i(TAG, "▶️ Display resumed")

        // Unpausing lets the next tick show frames again; audio is resumed only if it is not
        // already playing.
        paused.set(false)

        // Resume audio playback if available
        audioPlayer?.let { player ->
            try {
                if (!player.isPlaying) {
                    player.resume()
                    LipsyncLogger.i(TAG, "🔊 Audio playback resumed")
                } else {
                    LipsyncLogger.i(TAG, "🔊 Audio playback already resumed")
                }
            } catch (e: Exception) {
                LipsyncLogger.e(TAG, "❌ Error resuming audio playback: ${e.message}")
            }
        }
    }

    /**
     * Handle stop production request from producer
     */
    private fun handleStopProduction(request: LipSyncMessage.StopProduction) {
        if (request.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }

        LipsyncLogger.i(TAG, "⏹️ Production stopped - switching to IDLE mode")

        LipsyncLogger.i(TAG, "📊 Stop stats: received=${receivedFrameCount.get()}, displayed=${playingDisplayedCount.get()}")

        // Same release rule as onStop: produced frames are released, and frames in the Inactive
        // state are not.
        synchronized(processingQueue) {
            for (frame in processingQueue) {
                if (frame.lipSyncState != LipSyncState.Inactive) {  // Don't release idle
                    frame.release()
                }
            }
            processingQueue.clear()
        }

        synchronized(orderedBuffer) {
            for (frame in orderedBuffer.values) {
                if (frame.lipSyncState != LipSyncState.Inactive) {  // Don't release idle
                    frame.release()
                }
            }
            orderedBuffer.clear()
        }
        // The counter is zeroed together with the collections, so the fill ratio and the throttle
        // check start from empty.
        queuedFrameCount.set(0)
        throttled.set(false)
        updateQueueFillRatio()
        // The next session numbers its frames from zero and sends its own start frame.
        nextFrameIndex.set(0)
        playbackStarted.set(false)
        startFrameIndex.set(-1)
        productionCompleted.set(false)

        // The display returns to idle at once, even in the middle of playback, and continues the
        // avatar loop from the current display index.
        idle.set(true)
        idleFrameIndex.set(currentFrameIndex.get())
        AvatarFrameBuffer.resetProducerDecodeLane(currentFrameIndex.get())
        AvatarFrameBuffer.primeDisplayDecodeAhead(currentFrameIndex.get())
    }

    /**
     * Assign the production start frame index and check it against the transition threshold
     */
    fun assignDisplayIndex(productionStartIndex: Int) {
        // Example: with preloadThreshold 10 and the display at index 120, a start index of 130
        // matches; any other value is logged as a mismatch but still assigned.
        LipsyncLogger.i(TAG, "📍 Production start frame index assigned: $productionStartIndex")

        // Assigned before the comparison, so the value takes effect whatever the check shows.
        startFrameIndex.set(productionStartIndex)

        // Verification: ensure transition threshold aligns with the start frame index
        val currentDisplay = currentFrameIndex.get()
        val expectedTransition = LipSyncConfigManager.preloadThreshold + currentDisplay

        if (expectedTransition != startFrameIndex.get()) {
            LipsyncLogger.w(TAG, "⚠️ Transition threshold does not match playback start frame index, current: $expectedTransition, playback: ${startFrameIndex.get()}")
        } else {
            LipsyncLogger.i(TAG, "✅ Transition threshold matches playback start frame index: $expectedTransition")
        }

        LipsyncLogger.d(TAG, "🔄 Display will switch to PLAYING mode when frame index reaches $expectedTransition (current: $currentDisplay)")
    }

    /**
     * syncFramesToAudio with drop-late policy.
     */
    private fun syncFramesToAudio() {
        // A paused display holds its frame, as idle mode does
        if (paused.get()) return
        // The audio-paced path runs only when a player is playing past position 0; until then the
        // else branch shows one frame per tick, and displayFrame starts the audio with the first
        // of those frames.
        val player = audioPlayer
        if (player != null && player.isPlaying && player.currentPosition > 0) {
            val audioPositionMs = player.currentPosition

            // Peek head & drop-late (up to 4 frames)
            val frameDuration = frameDurationMs.get().coerceAtLeast(1)
            // Example at 40 ms frames: the threshold is 60 ms, so a head is shown only if its lag
            // lies between -40 and 60 ms.
            val lateThresholdMs = frameDuration * 3 / 2  // ~1.5f frame
            var dropped = 0
            // Example with audio at 1000 ms and heads at 880, 920 and 960 ms: 880 (lag 120) and
            // 920 (lag 80) are dropped and 960 (lag 40) is shown; after 4 drops the next head is
            // treated as on time, so one tick drops at most 4 frames.
            while (true) {
                val head = processingQueue.peek() ?: break
                val lag = audioPositionMs - head.audioTimeMs
                // When the head is not too late, or 4 frames have already been dropped, it is
                // shown only if it is at most one frame early; a lag of -50 at 40 ms keeps it
                // queued for a later tick, and either way the loop ends.
                if (lag <= lateThresholdMs || dropped >= 4) {
                    // Show the head unless it is still more than one frame early
                    if (lag >= -frameDuration) {
                        val frame = processingQueue.poll()?.also {
                            queuedFrameCount.decrementAndGet()
                            // Every poll re-checks the throttle and the fill ratio, because
                            // queuedFrameCount has just fallen.
                            applyThrottle()
                            updateQueueFillRatio()
                        }
                        if (frame != null) {
                            dequeuedFrameCount.incrementAndGet()
                            displayFrame(frame)
                        }
                    }
                    break
                }
                // Drop head
                val lateFrame = processingQueue.poll()?.also {
                    queuedFrameCount.decrementAndGet()
                    applyThrottle()
                    updateQueueFillRatio()
                } ?: break
                // A dropped produced frame never reaches the UI, so it is released here; frames in
                // the Inactive state are not.
                if (lateFrame.lipSyncState != LipSyncState.Inactive) lateFrame.release()
                // The display counter still advances for a dropped frame, keeping it in step with
                // the frames the session has consumed.
                currentFrameIndex.incrementAndGet()
                droppedFrameCount.incrementAndGet()
                dropped++
            }

            // Runs after consuming, so if the queue has emptied and production has completed, the
            // display returns to idle on this tick.
            checkModeSwitch()

            // Dynamic calc drift
            val nextAudioTime = processingQueue.peek()?.audioTimeMs ?: -1L
            // With an empty queue the head time is -1, so the logged drift equals the audio
            // position plus 1.
            val dynDrift = audioPositionMs - nextAudioTime
            LipsyncLogger.i(TAG, "SYNC_STATS drift=$dynDrift queue=${processingQueue.size} " +
                    "dropped=${droppedFrameCount.get()} pos=$audioPositionMs headFrame=${nextAudioTime}")
        }
        else {
            // With no audio clock yet, the timer alone paces playback at one frame per tick.
            val frame = processingQueue.poll()?.also {
                queuedFrameCount.decrementAndGet()
                applyThrottle()
                updateQueueFillRatio()
            }
            if(frame != null) {
                dequeuedFrameCount.incrementAndGet()
                displayFrame(frame)
            }
            checkModeSwitch()
        }
    }

    private fun pushFrameToUi(frameData: LipSyncData) {
        try {
            // Push to LiveData and to the registered callback
            currentFrame.postValue(frameData)
            frameUpdateCallback?.invoke(frameData)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Error updating UI with frame ${frameData.frameIndex}: ${e.message}")
            // Rethrown so that displayFrame skips its counter increments for a frame that failed
            // to reach the UI.
            throw e
        }
    }

    private fun drainMessageChannel() {
        // messageChannel is set through setLipSyncMessageChannel; when it is null, this step does
        // nothing.
        val channel = messageChannel ?: return

        // Process limited messages per cycle to avoid blocking main loop
        var maxToProcess = 10

        // At most 10 messages per tick, so a burst cannot hold the main thread for more than one
        // batch; the rest wait for later ticks.
        while (maxToProcess-- > 0) {
            try {
                // tryReceive never suspends, so an empty or closed channel ends the loop.
                val message = channel.tryReceive().getOrNull() ?: break  // Stop when channel is empty

                // runBlocking lets the suspending handleMessage run from the non-suspending tick,
                // and it blocks the main thread until that message is handled.
                runBlocking {
                    handleMessage(message)
                }

            } catch (e: Exception) {
                LipsyncLogger.e(TAG, "❌ Error processing messages: ${e.message}")
                // An exception ends the batch, and the remaining messages are taken on the next
                // tick.
                break
            }
        }
    }

    /**
     * Display a specific frame - optimized for minimal overhead
     */
    private fun displayFrame(frame: LipSyncData) {
        try {
            // Update UI with frame
            LipsyncLogger.v(TAG, "🖼️ Displaying frame ${frame.frameIndex} from queue")
            // The first frame shown after a switch to playing starts the audio; the flag is
            // cleared only when play() is actually called.
            if (audioStartPending.get()) {
                audioPlayer?.let { player ->
                    try {
                        if (!player.isPlaying) {
                            player.play()  // Start audio together with the first displayed frame
                            audioStartPending.set(false)  // Mark as started to avoid repeating
                            LipsyncLogger.i(TAG, "🔊 Audio playback  start")
                        } else {
                            LipsyncLogger.i(TAG, "🔊 Audio playback already started")
                        }
                    } catch (e: Exception) {
                        LipsyncLogger.e(TAG, "❌ Error starting audio playback: ${e.message}")
                    }
                }
            }

            // Wall-clock time of the last frame shown in playing mode.
            lastDisplayTimeMs.set(System.currentTimeMillis())
            pushFrameToUi(frame)

            framesDisplayed.incrementAndGet()
            playingDisplayedCount.incrementAndGet()
            // The counters move only after pushFrameToUi returns, so a failed push leaves
            // currentFrameIndex unchanged.
            currentFrameIndex.incrementAndGet()

            LipsyncLogger.v(TAG, "✅ Frame ${frame.frameIndex} displayed successfully (total displayed: ${playingDisplayedCount.get()})")
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Error displaying frame ${frame.frameIndex}: ${e.message}")
        }
    }

    /**
     * Update display configuration
     */
    override fun configure(config: DisplayConfig) {
        // The new config sets the frame duration, while the queue capacity is re-read from
        // LipSyncConfigManager, not from this config.
        val oldFps = this.config.targetFps
        this.config = config

        updateFrameDuration()
        updateQueueCapacity()

        LipsyncLogger.i(TAG, "📋 DisplayJob configured:")
        if (oldFps != config.targetFps) {
            LipsyncLogger.i(TAG, "🎯 Display FPS updated: $oldFps -> ${config.targetFps}")
        }
    }

    /**
     * Zeroes the statistics and also the sequencing state (nextFrameIndex, idleFrameIndex,
     * currentFrameIndex, startFrameIndex), so it is called only at the start of a run, before the
     * saved index is restored.
     */
    private fun resetCounters() {
        receivedMessageCount.set(0)
        receivedFrameCount.set(0)
        bufferedFrameCount.set(0)
        dequeuedFrameCount.set(0)
        playingDisplayedCount.set(0)
        framesDisplayed.set(0)
        idleFrameCount.set(0)
        queuedFrameCount.set(0)
        throttled.set(false)
        nextFrameIndex.set(0)
        idleFrameIndex.set(0)
        currentFrameIndex.set(0)
        startFrameIndex.set(-1)
        playbackStartTimeMs.set(0)
        droppedFrameCount.set(0)
        // Posts a ratio of 0, because queuedFrameCount has just been zeroed above.
        updateQueueFillRatio()
    }

    /**
     * Check if we should switch between IDLE and PLAYING mode
     * Called periodically from the display timer
     */
    private fun checkModeSwitch() {
        // Frames held back in orderedBuffer by a full queue move up as the queue drains, so none
        // is left behind when production completes.
        while (processingQueue.size < frameQueueCapacity.get().coerceAtLeast(1)) {
            // Moves parked frames in index order until the queue is full or the next index is
            // missing; with nextFrameIndex 12 and frames 12, 13 and 15 buffered, 12 and 13 move
            // and 15 waits for 14.
            processingQueue.offer(orderedBuffer.remove(nextFrameIndex.get()) ?: break)
            nextFrameIndex.incrementAndGet()
        }
        // Counts buffered frames too, so the preload test can pass on frames that are still in
        // orderedBuffer.
        val currentQueueUsage = queuedFrameCount.get()
        val completed = productionCompleted.get()
        val queueEmpty = processingQueue.isEmpty()
        val currentDisplayIndex = currentFrameIndex.get()
        val currentStartIndex = startFrameIndex.get()

        // The same threshold sets the minimum number of queued frames and scales the timeout.
        val preloadThreshold = LipSyncConfigManager.preloadThreshold

        // The display must have reached the assigned start frame
        val playbackIndexReady = currentStartIndex >= 0 && currentDisplayIndex >= currentStartIndex

        // Primary condition: queue holds at least preloadThreshold frames
        val queueHasEnough = currentQueueUsage >= preloadThreshold

        // Example: a preloadThreshold of 10 at 40 ms frames gives a fallback of 800 ms after the
        // PlaybackStartFrame.
        val startedAt = playbackStartTimeMs.get()
        val waitDuration = if (startedAt > 0) {
            SystemClock.uptimeMillis() - startedAt
        } else {
            0L
        }

        // Fallback condition: waited twice the preload duration since PlaybackStartFrame
        val waitingExceedsSafeWindow =
            startedAt > 0 && waitDuration >= (frameDurationMs.get() * preloadThreshold.toLong() * 2)

        // All three must hold: a PlaybackStartFrame has arrived, the display has reached its start
        // index, and the queue is deep enough or the wait has timed out.
        val shouldStartPlaying =
            playbackStarted.get() && playbackIndexReady && (queueHasEnough || waitingExceedsSafeWindow)

        // IDLE -> ACTIVE mode switch
        if (idle.get() && !queueEmpty) {
            // Checked only while idle with something queued, so an empty queue never starts
            // playback even when the other conditions hold.
            if (shouldStartPlaying) {
                //start
                audioStartPending.set(true)

                if (waitingExceedsSafeWindow && !queueHasEnough) {
                    LipsyncLogger.w(
                        TAG,
                        "⚠️ MODE_SWITCH via TIMEOUT (queue under-filled): depthReady=$queueHasEnough " +
                                "queue=$currentQueueUsage preload=$preloadThreshold waited=${waitDuration}ms"
                    )
                } else {
                    LipsyncLogger.i(
                        TAG,
                        "🎯 MODE_SWITCH to PLAYING: depthReady=$queueHasEnough queue=$currentQueueUsage preload=$preloadThreshold " +
                                "timedOut=$waitingExceedsSafeWindow waited=${waitDuration}ms currentFrame=$currentDisplayIndex startFrame=$currentStartIndex"
                    )
                }
                // switchToPlayingMode zeroes playbackStartTimeMs, so the timeout cannot fire again
                // within this session.
                switchToPlayingMode()
                // Returns so that this tick does not also evaluate the return-to-idle branches.
                return
            }
        } else if (!idle.get() && queueEmpty && completed) {
            // ACTIVE -> IDLE mode switch (production completed and queue drained)
            LipsyncLogger.i(TAG, "🔄 Switching to IDLE mode: production completed and no frames to process")
            // Reached only in playing mode with an empty queue after ProductionCompleted; frames
            // still in orderedBuffer are ones whose earlier index never arrived.
            idle.set(true)

            // Reset idle index for smooth transition
            idleFrameIndex.set( currentFrameIndex.get())
            // The avatar loop and the decode lanes continue from the display index reached during
            // playback.
            AvatarFrameBuffer.resetProducerDecodeLane(currentFrameIndex.get())
            AvatarFrameBuffer.primeDisplayDecodeAhead(currentFrameIndex.get())
            productionCompleted.set(false)
            playbackStarted.set(false)

            // Reset frame counters for next session
            LipsyncLogger.i(TAG, "🔄 Resetting frame counters for next session")
            nextFrameIndex.set(0)  // Reset for frame reindexing
            receivedFrameCount.set(0)  // Reset frame counter
            bufferedFrameCount.set(0)  // Reset buffer counter
            dequeuedFrameCount.set(0)  // Reset dequeue counter
            queuedFrameCount.set(0)  // Reset queue counter to 0
            throttled.set(false)  // Reset throttle state
            startFrameIndex.set(-1)  // Reset start frame index for next session
            productionCompleted.set(false)  // Reset completion flag

            // Any leftovers are released with the same rule as onStop, including frames still
            // waiting in orderedBuffer.
            synchronized(processingQueue) {
                for (frame in processingQueue) {
                    if (frame.lipSyncState != LipSyncState.Inactive) {
                        frame.release()
                    }
                }
                processingQueue.clear()
            }

            synchronized(orderedBuffer) {
                for (frame in orderedBuffer.values) {
                    if (frame.lipSyncState != LipSyncState.Inactive) {
                        frame.release()
                    }
                }
                orderedBuffer.clear()
            }
            updateQueueFillRatio()

            LipsyncLogger.i(TAG, "✅ Frame counters and buffers reset for next session")
            displayProgress.postValue("Production completed - IDLE mode")

            // Notify orchestrator that display is completed
            LipsyncLogger.i(TAG, "📤 Sending DisplayCompleted message to orchestrator")
            // Sent on the producer channel with the id of the session that just finished.
            sendDisplayCompleted(LipSyncMessage.DisplayCompleted(lipSyncOrchestrator.sessionId))
        } else if (!idle.get()) {
            // Stay in ACTIVE mode while frames are still being consumed
            LipsyncLogger.v(TAG, "🔄 Staying in ACTIVE mode: processing queue size=${processingQueue.size}, production completed=$completed")
        }
    }

    private fun sendDisplayCompleted(completed: LipSyncMessage.DisplayCompleted) {
        try {
            // Without a manager nothing is sent; trySend never suspends, and if the channel is
            // full or closed, its failure result is not checked here.
            val producerChannel = messageChannelManager?.getProducerChannel() ?: return
            producerChannel.trySend(completed)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ trySendMessageSync failed: ${e.message}")
        }
    }

    /**
     * Suspends until the producer channel accepts the message and returns any exception as a
     * failure Result, whereas sendDisplayCompleted does not suspend.
     */
    private suspend fun sendMessage(message: LipSyncMessage): Result<Unit> {
        val manager = messageChannelManager
            ?: return Result.failure(IllegalStateException("MessageChannelManager not available"))
        return try {
            manager.getProducerChannel().send(message)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Switch display to PLAYING mode
     * Reuses preloaded frames from unified queue
     */
    private fun switchToPlayingMode() {
        // compareAndSet makes the switch happen once, and a later call while playing only logs.
        if (!idle.compareAndSet(true, false)) {
            LipsyncLogger.v(TAG, "🔄 Already in PLAYING mode, ignoring mode switch")
            return
        }

        val queueSize = processingQueue.size
        val capacity = frameQueueCapacity.get().coerceAtLeast(1)

        LipsyncLogger.i(TAG, "🔄 Switching to PLAYING mode (queue: $queueSize/$capacity frames)")
        displayProgress.postValue("PLAYING - Queue: $queueSize/$capacity frames")

        // Reset playback tracking
        playingDisplayedCount.set(0)
        // Playback statistics restart here, and playbackStartTimeMs goes back to 0, so
        // checkModeSwitch stops timing the wait.
        idleFrameCount.set(0)
        playbackStartTimeMs.set(0)
        droppedFrameCount.set(0)
    }

    private fun updateQueueCapacity() {
        // Re-read from LipSyncConfigManager on every call and kept at least 1, so the divisions by
        // capacity elsewhere never divide by zero.
        val desiredCapacity = LipSyncConfigManager.frameQueueCapacity.coerceAtLeast(1)
        val currentCapacity = frameQueueCapacity.getAndSet(desiredCapacity)

        // Logs and refreshes the ratio only on a real change, because addFrameToQueue calls this
        // for every arriving frame.
        if (currentCapacity != desiredCapacity) {
            LipsyncLogger.i(
                TAG,
                "📦 Frame queue capacity updated: $currentCapacity -> $desiredCapacity (preload=${LipSyncConfigManager.preloadThreshold})"
            )
            updateQueueFillRatio()
        }
    }

    private fun updateFrameDuration() {
        val targetFps = config.targetFps
        // Example: 30 fps gives 33 ms after truncation and 25 fps gives 40 ms; a value of 0 or
        // less falls back to 50 ms.
        val duration = if (targetFps > 0) (1000f / targetFps).toLong() else 50L
        frameDurationMs.set(duration)
        LipsyncLogger.d(TAG, "🎯 Frame duration updated: ${duration}ms ($targetFps FPS)")
    }

    /**
     * Get display performance statistics
     */
    override fun getDisplayStatistics(): DisplayStatistics {
        val displayedCount = framesDisplayed.get()
        // Wall-clock time since onStart, or 0 before the first start.
        val uptimeMs = if (startTimeMs.get() > 0) System.currentTimeMillis() - startTimeMs.get() else 0L
        // Reports the configured rate, not a measured one.
        val displayFps = config.targetFps // Use target FPS instead of real-time calculation

        return DisplayStatistics(
            displayedCount,
            uptimeMs,
            0f,
            displayFps,
            droppedFrameCount.get(),
            0f
        )
    }

    /**
     * Request producer throttle when the queue is nearly full, and release it when drained
     */
    private fun applyThrottle() {
        // With no manager there is no throttling at all, and throttled keeps its current value.
        val manager  =  messageChannelManager ?: return

        val capacity = frameQueueCapacity.get().coerceAtLeast(1)

        val queueSize = queuedFrameCount.get()

        // Example with capacity 30: 27 queued (0.9) sends ThrottleProduction, 9 queued (0.3) sends
        // RemoveThrottle, and counts in between change nothing, so the producer does not toggle on
        // every frame.
        val fillRatio = queueSize.toFloat() / capacity

        // A getProducerChannel that throws is treated like a missing channel.
        val producerChannel = try {
            manager.getProducerChannel()
        } catch (e: Throwable) {
            null
        }

        if (producerChannel == null) {
            return
        }

        if (fillRatio >= 0.9f) {
            // Queue >= 90% full → throttle producer
            if (throttled.compareAndSet(false, true)) {

                // The compareAndSet above lets only the first call past 90% send, since later
                // calls find throttled already true.
                val throttleMessage = LipSyncMessage.ThrottleProduction(
                    "queue exceeded 90% capacity",
                    lipSyncOrchestrator.sessionId
                )
                val result = producerChannel.trySend(throttleMessage)

                if (result.isSuccess) {
                    LipsyncLogger.i(TAG, "⏸️ Requested producer throttle: totalQueued=$queueSize/$capacity")
                } else {
                    // Channel full/closed - don't set throttled flag
                    throttled.set(false)
                    LipsyncLogger.w(TAG, "⚠️ Failed to request producer throttle: ${result.exceptionOrNull()?.message ?: "channel unavailable"}")
                }
            }
        } else if (fillRatio <= 0.3f) {
            // Queue <= 30% full → resume producer
            if (throttled.compareAndSet(true, false)) {

                // Sent once when the queue falls to 30% or less, and it carries the queued count.
                val removeThrottle = LipSyncMessage.RemoveThrottle(
                    "queue drained below 30% capacity",
                    queueSize.toFloat(),
                    lipSyncOrchestrator.sessionId
                )
                val result = producerChannel.trySend(removeThrottle)

                if (result.isSuccess) {
                    LipsyncLogger.i(TAG, "▶️ Requested producer unthrottle: totalQueued=$queueSize/$capacity")
                } else {
                    // Channel full/closed - keep throttled=true to retry later
                    throttled.set(true)
                    LipsyncLogger.w(TAG, "⚠️ Failed to request producer unthrottle: ${result.exceptionOrNull()?.message ?: "channel unavailable"}")
                }
            }
        }
    }

    /**
     * Handle incoming messages from the message channel
     */
    override suspend fun handleMessage(message: LipSyncMessage): Result<Unit> {
        return try {
            // Counted before the session check, so stale messages are included.
            receivedMessageCount.incrementAndGet()

            when (message) {
                is LipSyncMessage.FrameProduced -> {
                    // A stale session returns a failure result, which the orchestrator's message
                    // monitor, forwarding it here, does not inspect.
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.d(TAG, "🖼️ Handling FrameProduced message for frame ${message.lipSyncData.frameIndex}")
                    handleFrameProduced(message)
                }

                is LipSyncMessage.ProductionProgress -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.v(TAG, "📊 Handling ProductionProgress message: ${message.frameIndex}/${message.totalFrames}")
                    handleProductionProgress(message)
                }

                is LipSyncMessage.ProductionCompleted -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "🏁 Handling ProductionCompleted message")
                    handleProductionCompleted(message)
                }

                is LipSyncMessage.ProductionError -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.w(TAG, "❌ Handling ProductionError message")
                    handleProductionError(message)
                }

                is LipSyncMessage.StartProduction -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    // StartProduction changes no state; the switch to playing waits for a
                    // PlaybackStartFrame and queued frames.
                    LipsyncLogger.i(TAG, "🚀 Handling StartProduction message")

                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
                    } else {
                        LipsyncLogger.i(TAG, "🚀 Production started - preparing for ACTIVE mode")
                    }
                }
                is LipSyncMessage.StopProduction -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "⏹️ Handling StopProduction message")
                    handleStopProduction(message)
                }

                is LipSyncMessage.PauseProduction -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    // PauseProduction and ResumeProduction are only logged here; the display is
                    // paused only by the separate PauseDisplay message.
                    LipsyncLogger.i(TAG, "⏸️ Handling PauseProduction message")

                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")

                    } else {LipsyncLogger.i(TAG, "⏸️ Production paused")}
                }

                is LipSyncMessage.ResumeProduction -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "▶️ Handling ResumeProduction message")
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")

                    } else {LipsyncLogger.i(TAG, "▶️ Production resumed")}
                }

                is LipSyncMessage.PauseDisplay -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "⏸️ Handling PauseDisplay message")
                    handlePauseDisplay(message)
                }

                is LipSyncMessage.ResumeDisplay -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "▶️ Handling ResumeDisplay message")
                    handleResumeDisplay(message)
                }

                is LipSyncMessage.PlaybackStartFrame -> {
                    if (message.sessionId != lipSyncOrchestrator.sessionId) {
                        LipsyncLogger.w(TAG, "Ignoring message from old session")
                        return Result.failure(Exception("Ignoring message from old session"))
                    }
                    LipsyncLogger.i(TAG, "🎯 Handling PlaybackStartFrame message")
                    // Arms the switch to playing by recording the start index and the start time
                    // that checkModeSwitch reads.
                    handlePlaybackStartFrame(message)
                }

                is LipSyncMessage.DisplayCompleted -> {
                    LipsyncLogger.i(TAG, "🎬 Handling DisplayCompleted message (self-sent)")
                    // Sent by DisplayJob itself for external consumers; nothing to do here
                }

                else -> {
                    // Unknown message types are logged and still reported as success.
                    LipsyncLogger.w(TAG, "⚠️ Unhandled message type: ${message::class.simpleName}")
                }
            }

            // Returned for every type that was not rejected as stale, including the types that are
            // only logged.
            Result.success(Unit)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Error handling message", e)
            // An exception from any handler becomes a failure result instead of propagating to the
            // drain loop.
            Result.failure(e)
        }
    }

    private fun handlePlaybackStartFrame(startFrame: LipSyncMessage.PlaybackStartFrame) {
        if (startFrame.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        // Clears the stopping flag that onStop sets, so handleFrameProduced's stopping check
        // passes for this playback.
        stopping.set(false)
        playbackStarted.set(true)
        // Starts the fallback wait checked in checkModeSwitch; uptime is used, so changes to the
        // wall clock do not affect it.
        playbackStartTimeMs.set(SystemClock.uptimeMillis())

        LipsyncLogger.i(TAG, "🎯 Handling PlaybackStartFrame message")

        // Transition threshold: normal playback starts when the display reaches this index
        startFrameIndex.set(startFrame.startFrameIndex)

        isRunning.set(true)
    }

    /**
     * Handle frame produced notification from Producer
     */
    private suspend fun handleFrameProduced(produced: LipSyncMessage.FrameProduced) {
        if (produced.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        // Frames are dropped while the job is not started or is stopping, so receivedFrameCount
        // counts only accepted frames.
        if (!active.get()) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - display not active")
            return
        }
        if (stopping.get()) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - display job is stopping")
            return
        }

        // Counted only after all three checks have passed.
        receivedFrameCount.incrementAndGet()
        addFrameToQueue(produced.lipSyncData)
    }

    private suspend fun addFrameToQueue(frame: LipSyncData) {
        // Add frame to ordered buffer
        LipsyncLogger.d(TAG, "📝 Adding frame ${frame.frameIndex} to ordered queue (current total: ${queuedFrameCount.get()})")
        // Capacity is re-read for every frame, so a config change applies to the next arrival.
        updateQueueCapacity()
        val queueCapacity = frameQueueCapacity.get().coerceAtLeast(1)
        // A duplicate frameIndex replaces the earlier map entry while the counter still rises by
        // one, and a frame whose index is below nextFrameIndex never moves and stays here until
        // the buffer is cleared.
        orderedBuffer[frame.frameIndex] = frame
        // Counted at arrival, before it is known whether the frame can move into the queue.
        queuedFrameCount.incrementAndGet()
        bufferedFrameCount.incrementAndGet()

        // Move consecutive frames to queue
        var nextExpected = nextFrameIndex.get()
        var movedCount = 0

        // Example: with nextFrameIndex 5 and frames 6 and 7 buffered, the arrival of frame 5 moves
        // 5, 6 and 7 in order and nextFrameIndex becomes 8; if frame 6 arrives first, it only
        // waits.
        while (true) {
            val nextFrame = orderedBuffer[nextExpected]
            if (nextFrame != null) {
                // Check if queue is full before adding
                if (processingQueue.size >= queueCapacity) {
                    LipsyncLogger.w(TAG, "⚠️ Frame queue is full (${processingQueue.size}/$queueCapacity), cannot add more frames")
                    // A full queue leaves the rest in orderedBuffer, and checkModeSwitch moves
                    // them up on later ticks as the queue drains.
                    break
                }

                processingQueue.offer(nextFrame)
                orderedBuffer.remove(nextExpected)
                // Advanced in step with the local nextExpected, so both always name the next
                // missing index.
                nextFrameIndex.incrementAndGet()
                movedCount++

                LipsyncLogger.d(TAG, "➡️ Frame $nextExpected moved to processing queue")
                nextExpected++
            } else {
                break
            }
        }

        if (movedCount > 0) {
            LipsyncLogger.i(TAG, "🔄 Moved $movedCount consecutive frames to processing queue (processing queue size: ${processingQueue.size}/$queueCapacity)")
        } else {
            LipsyncLogger.v(TAG, "⏳ Frame ${frame.frameIndex} waiting in buffer for earlier frames")
        }

        // The throttle is checked after every arrival, so a filling queue asks the producer to
        // slow down.
        applyThrottle()
        // Update metrics
        updateQueueFillRatio()
    }

    /**
     * Pause display operations
     */
    private fun handlePauseDisplay(request: LipSyncMessage.PauseDisplay) {
        if (request.sessionId != lipSyncOrchestrator.sessionId) {
            LipsyncLogger.w(TAG, "⚠️ Ignoring frame - session IDs do not match")
            return
        }
        LipsyncLogger.i(TAG, "⏸️ Display paused")
        // Display and audio pause together, while the timer keeps ticking and shows nothing new
        // until ResumeDisplay or onResume.
        paused.set(true)

        // Pause audio playback if available
        audioPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.pause()
                    LipsyncLogger.i(TAG, "🔊 Audio playback paused")
                } else {
                    LipsyncLogger.i(TAG, "🔊 Audio playback already paused")
                }
            } catch (e: Exception) {
                LipsyncLogger.e(TAG, "❌ Error pausing audio playback: ${e.message}")
            }
        }
    }

    /**
     * Update queue fill ratio for visualization and logging
     */
    private fun updateQueueFillRatio() {
        val capacity = frameQueueCapacity.get().coerceAtLeast(1)
        val queued = queuedFrameCount.get()
        // Example: 12 queued of 30 gives 0.4, shown as 40%; frames waiting in orderedBuffer count
        // too, so more than 100% is possible.
        val fillRatio = queued.toFloat() / capacity
        // postValue can be called from any thread, and if several values are posted before the
        // main thread runs, only the latest is delivered.
        queueFillRatio.postValue(fillRatio)

        // Log queue status for debugging
        val bufferSize = orderedBuffer.size
        val processingSize = processingQueue.size

        val queueStatusText = "Queue: $queued/$capacity (${(fillRatio * 100).toInt()}%) | " +
                "Processing: $processingSize | " +
                "Buffer: $bufferSize"
        queueStatus.postValue(queueStatusText)

        val percentage = (fillRatio * 100).toInt()
        LipsyncLogger.v(TAG, "📊 Queue Fill Ratio: $percentage% ($queued/$capacity)")
    }
}
