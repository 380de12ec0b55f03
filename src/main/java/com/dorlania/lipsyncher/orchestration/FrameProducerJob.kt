/*
 * Runs one session of lip-sync frame production. onInitialize checks that the inference manager
 * and both frame buffers are ready and builds the audio interface. onStart resets the counters,
 * announces StartProduction through sendMessage, and starts FrameProductionLoop through
 * launchSafeJob. The private loop shown here counts audio frame indexes up from zero and maps each
 * one onto a wrapped avatar frame index. For each frame it waits for the decoded avatar bitmap,
 * pairs mel input with mouth input, runs inference and sends the composited LipSyncData to the
 * DISPLAY queue, paced to the target frame rate. Atomic flags (forceStop, throttled,
 * displayCompleted) steer or end the loop, and atomic counters feed getProgress, getStatistics and
 * the progress messages. onStart fails unless onInitialize has created the audio interface and
 * configureAudio or configure has set a positive totalAudioFrames.
 */
package com.dorlania.lipsyncher.orchestration

import android.content.Context
import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import com.dorlania.lipsyncher.monitoring.FrameRateChecker
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.sync.LipSyncState
import com.dorlania.lipsyncher.util.LipsyncLogger
import app.coroutine.DecodedAvatarFrame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Frame Producer Job for the job-based architecture.
 *
 * Responsibilities:
 * - Audio processing and timeline sync
 * - Wav2LipHD inference for lip sync frames
 * - Generating LipSyncData with audio metadata
 * - Sending results to DISPLAY queue
 * - Performance tracking and latency monitoring
 *
 * EXTENDS:
 * - BaseMessageProducer for common producer interface and lifecycle management
 * - FrameProducer for the frame production interface
 */
class FrameProducerJob(
    private val context: Context,
    private val lipSyncOrchestrator: LipSyncOrchestrator
) : BaseMessageProducer("FrameProducerJob"),
    FrameProducer {


    /**
     * Shared by every frame this job composites; processEnhancedFrameUsingMouth passes it the raw
     * model output, the avatar bitmap and the mouth coordinates.
     */
    private val imageProcessor = OptimizedImageProcessor()
    /**
     * Holds the Job returned by launchSafeJob in onStart; onStop and onRelease cancel it and set
     * it back to null, so the next onStart launches a fresh loop.
     */
    private var productionJob: Job? = null
    /**
     * Read once at the top of onStart and of the production loop, so a configure or configureAudio
     * call during a running loop only affects a later run; configureAudio replaces it with a copy
     * that carries the audio interface's frame count.
     */
    internal var productionConfig = FrameProductionConfig()
    /**
     * While true the production loop waits 10 ms per pass without advancing its frame index;
     * onStart clears it, and otherwise only throttleProduction and removeThrottle change it.
     */
    private val throttled = AtomicBoolean(false) // Throttling flag
    /**
     * Counts frames that went through processing, whether or not they were sent, and is the base
     * for getProgress and for the start-time shift in onResume; indexes skipped because no avatar
     * frame arrived are not counted.
     */
    private val framesProduced = AtomicInteger(0)
    /**
     * Wall-clock start of the session in milliseconds; 0 means no session has started, and
     * getProgress and getStatistics then report an elapsed time of 0.
     */
    private val startTimeMillis = AtomicLong(0L)

    // Audio management through composed interface
    internal var audioInterface: DefaultAudioProductionInterface? = null

    /**
     * Frames whose display message was sent successfully; getStatistics reports it as
     * totalFramesProduced and ProductionComplete carries it as totalFrames.
     */
    internal val sentFrames = AtomicInteger(0)
    /**
     * Frames lost to a missing avatar frame, failed processing, a failed send or a thrown
     * exception; getStatistics reports it as errorCount.
     */
    private val skippedFrames = AtomicInteger(0)
    /**
     * Raised first in onStop so the loop breaks on its next pass; onStart and the end of onStop
     * clear it again.
     */
    internal val forceStop = AtomicBoolean(false)


    // Performance tracking
    internal var frameRateChecker: FrameRateChecker? = null
    /**
     * Wall-clock milliseconds per processed frame, appended by the loop and averaged by
     * getProgress and getStatistics; onStart and onRelease clear it, onStop does not.
     */
    private val frameDurations = mutableListOf<Long>()
    /**
     * Copied from LipSyncConfigManager in onStart and used to scale each frame's audioTimeMs; e.g.
     * speed 1.5 puts frame 20 at 40 ms per frame on 1200 ms.
     */
    private var playbackSpeed = 1.0f

    // Progress monitoring

    private val progressUpdates = AtomicInteger(0)

    /**
     * Each send bumps messagesSent first and then exactly one of successfulMessages or
     * failedMessages, except the final ProductionComplete message of the loop, which is counted in
     * neither.
     */
    internal val messagesSent = AtomicInteger(0)
    internal val successfulMessages = AtomicInteger(0)
    internal val failedMessages = AtomicInteger(0)

    // Set when the display side has finished
    private val displayCompleted = AtomicBoolean(false)
    /**
     * Set true whenever runProductionLoop leaves its while loop, and cleared in onInitialize and
     * onStop so each session starts false.
     */
    internal val productionCompleted = AtomicBoolean(false)

    // Paces FrameProductionLoop at the target FPS
    internal val throttleToTargetFps = AtomicBoolean(true)

    /**
     * Read-only alias of the constructor's orchestrator, visible throughout the module, including
     * to FrameProductionLoop, which receives this instance.
     */
    internal val orchestrator get() = lipSyncOrchestrator


    /**
     * Initialize resources required by the frame producer job.
     * Validates buffers and prepares the audio production interface.
     */
    override suspend fun onInitialize(): Result<Boolean> {
        // Checks run in order: inference manager, then avatar buffer, then mouth-input buffer.
        // Each failing check returns before anything is built, so a failed initialize leaves
        // audioInterface and frameRateChecker as they were. displayCompleted and
        // productionCompleted are cleared first, so a leftover display completion cannot end a new
        // streaming loop at once.
        return try {
            LipsyncLogger.i(TAG, " Initializing FrameProducerJob...")
            LipsyncLogger.i(TAG,"=== INITIALIZATION DEBUG ===")
            // Reset flags when initializing for new session
            displayCompleted.set(false)
            productionCompleted.set(false)
            LipsyncLogger.d(TAG, "Display completion and production completed flags reset for new session")

            // Step 1: Check Wav2LipHDManager initialization
            if (!Wav2LipHDManager.isInitialized()) {
                LipsyncLogger.e(TAG, " Wav2LipHDManager not initialized")
                return Result.failure(IllegalStateException("Wav2LipHDManager not initialized"))
            }

            // Step 2: Check AvatarFrameBuffer initialization
            if (!AvatarFrameBuffer.isInitialized()) {
                LipsyncLogger.e(TAG, " AvatarFrameBuffer not initialized")
                return Result.failure(IllegalStateException("AvatarFrameBuffer not initialized"))
            }

            AvatarFrameBuffer.frameCount

            // Step 3: Check Wav2LipInputBuffer initialization
            if (!Wav2LipInputBuffer.isInitialized) {
                LipsyncLogger.e(TAG, " Wav2LipInputBuffer not initialized")
                return Result.failure(IllegalStateException("Wav2LipInputBuffer not initialized"))
            }

            LipsyncLogger.d(TAG, " Wav2LipInputBuffer ready with ${Wav2LipInputBuffer.frameCount} frames")

            // Step 5: Create AudioProductionInterface
            LipsyncLogger.d(TAG, "Step 5: Creating AudioProductionInterface...")
            // A new interface replaces any earlier one on every initialize; configureAudio,
            // onStart, onStop and the loop all reach audio through this field.
            audioInterface = DefaultAudioProductionInterface(context)
            LipsyncLogger.d(TAG, " AudioProductionInterface created")

            // Step 7: Initialize frame rate checker
            LipsyncLogger.d(TAG, "Step 7: Initializing FrameRateChecker...")
            // Built with the target FPS current at initialize time; a later configure with another
            // targetFps does not rebuild it.
            frameRateChecker = FrameRateChecker(TAG, productionConfig.targetFps)
            LipsyncLogger.i(TAG, " FrameProducerJob initialized successfully")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e(TAG, " Failed to initialize FrameProducerJob", e)
            LipsyncLogger.e(TAG, " INITIALIZATION FAILED: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Start frame production after validating the configuration and audio readiness.
     * Resets performance metrics and launches the main production loop.
     */
    override suspend fun onStart(): Result<Boolean> {
        return try {
            // isRunning is set before validation, and the throttle and force-stop flags are
            // cleared so that leftovers from the last session cannot stall or break the new loop.
            isRunning.set(true)
            throttled.set(false)
            forceStop.set(false)
            LipsyncLogger.i(TAG, "🚀 Starting frame production...")

            val config = productionConfig
            // A config with totalAudioFrames of 0 or below is refused here, before any counter is
            // reset or message sent.
            if (config.totalAudioFrames <= 0) {
                LipsyncLogger.e(TAG, "❌ Invalid config: totalAudioFrames=${config.totalAudioFrames}")
                return Result.failure(IllegalArgumentException("Total audio frames must be positive"))
            }


            // onInitialize creates this interface; without it start fails with no counters
            // touched.
            val audioInterface = this.audioInterface ?: run {
                return Result.failure(IllegalStateException("Audio interface not available"))
            }

            if (!audioInterface.isAudioReady()) {
                LipsyncLogger.e(TAG, "❌ Audio not ready")
                return Result.failure(IllegalStateException("Audio not ready"))
            }

            // Step 3: Reset performance counters
            framesProduced.set(0)
            // Counters are cleared before the StartProduction send, so that message becomes the
            // first one counted in messagesSent.
            startTimeMillis.set(System.currentTimeMillis())
            sentFrames.set(0)
            skippedFrames.set(0)
            frameDurations.clear()
            playbackSpeed = LipSyncConfigManager.audioPlaybackSpeed
            progressUpdates.set(0)
            messagesSent.set(0)
            successfulMessages.set(0)
            failedMessages.set(0)

            // Step 4: Send start message
            messagesSent.incrementAndGet()
            val startMessage = LipSyncMessage.StartProduction(lipSyncOrchestrator.sessionId)
            val sendResult = sendMessage(startMessage)

            // If the start message cannot be sent, no production job is launched and the error
            // from sendMessage is passed back; only a successful send reaches launchSafeJob.
            if (sendResult.isFailure) {
                failedMessages.incrementAndGet()
                LipsyncLogger.e(TAG, "❌ Failed to send StartProduction message: ${sendResult.exceptionOrNull()?.message}")
                return Result.failure(sendResult.exceptionOrNull() ?: Exception("Failed to send start message"))
            } else {
                successfulMessages.incrementAndGet()
            }

            // Step 5: Start production job
            productionJob = launchSafeJob { FrameProductionLoop(this@FrameProducerJob).run() }

            LipsyncLogger.i(TAG, "✅ Frame production started successfully")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "❌ Failed to start frame production", e)
            return Result.failure(e)
        }
    }

    /**
     * Pause frame production and notify the orchestrator.
     */
    override suspend fun onPause(): Result<Boolean> {
        // Only announces PauseProduction and counts the send; no flag or job is changed here, and
        // a failed send still returns success.
        return try {
            LipsyncLogger.i(TAG, " Pausing frame production...")
            LipsyncLogger.i(TAG, " PRODUCTION PAUSED")

            messagesSent.incrementAndGet()
            val pauseMessage = LipSyncMessage.PauseProduction(lipSyncOrchestrator.sessionId)
            val sendResult = sendMessage(pauseMessage)
            if (sendResult.isSuccess) {
                successfulMessages.incrementAndGet()
            } else {
                failedMessages.incrementAndGet()
            }

            LipsyncLogger.i(TAG, " Frame production paused")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e(TAG, " Failed to pause frame production", e)
            Result.failure(e)
        }
    }

    /**
     * Resume frame production, shifting the start time so that elapsed time
     * matches the frames already produced.
     */
    override suspend fun onResume(): Result<Boolean> {
        return try {
            LipsyncLogger.i(TAG, " Resuming frame production...")
            LipsyncLogger.i(TAG, " PRODUCTION RESUMED")

            // Moves startTimeMillis back so that elapsed time equals produced frames times the
            // frame interval; e.g. 90 frames at targetFps 30 give an interval of 33 ms (1000/30
            // truncated) and a start of now minus 2970 ms.
            val completed = framesProduced.get()
            val frameInterval = (1000f / productionConfig.targetFps).toLong()
            startTimeMillis.set(System.currentTimeMillis() - completed * frameInterval)

            // As in onPause, a failed ResumeProduction send is only counted and the method still
            // returns success.
            messagesSent.incrementAndGet()
            val resumeMessage = LipSyncMessage.ResumeProduction(lipSyncOrchestrator.sessionId)
            val sendResult = sendMessage(resumeMessage)
            if (sendResult.isSuccess) {
                successfulMessages.incrementAndGet()
            } else {
                failedMessages.incrementAndGet()
            }

            LipsyncLogger.i(TAG, " Frame production resumed")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e(TAG, " Failed to resume frame production", e)
            Result.failure(e)
        }
    }


    /**
     * Stops in a fixed order: raise forceStop, reset the sync manager's streaming state, cancel
     * the job, clear per-session counters and flags, then send StopProduction. The audio interface
     * and its sync manager are dereferenced with !!, so calling this before onInitialize throws a
     * NullPointerException that the catch turns into a failure.
     */
    override suspend fun onStop(): Result<Boolean> {

        return try {
            LipsyncLogger.i(TAG, " Stopping frame production...")
            LipsyncLogger.i(TAG, "=== PRODUCTION STOP DEBUG ===")

            // FORCE STOP: Set atomic flag to prevent any new frame production
            LipsyncLogger.d(TAG, "Step 0: Setting FORCE STOP flag for immediate termination...")
            // Raised before anything else so the loop, which checks it on every pass, breaks even
            // before the cancellation reaches it.
            forceStop.set(true)
            LipsyncLogger.d(TAG, " FORCE STOP flag set - production will terminate immediately")

            val audioSyncManager = this.audioInterface!!.getAudioSyncManager()!!
            LipsyncLogger.d(TAG, "Step 1.1: Resetting streaming state to clear all streaming data")
            // Done before the job is cancelled; shouldContinueStreaming reads this manager's
            // streaming state on every loop pass.
            audioSyncManager.resetStreamingState()
            LipsyncLogger.d(TAG, " Streaming state reset complete")

            // Cancel production job so no more frames are produced after stop
            LipsyncLogger.d(TAG, "Step 1: Cancelling production job...")
            // Cancellation surfaces in the loop at a suspension point such as its delay calls,
            // where CancellationException is rethrown rather than counted as a skipped frame.
            productionJob?.cancel()
            productionJob = null
            LipsyncLogger.d(TAG, " Production job cancelled")

            // Reset internal state for next session
            LipsyncLogger.d(TAG, "Step 1.5: Resetting internal state...")
            // startTimeMillis and frameDurations are kept here; onStart resets them for the next
            // session.
            framesProduced.set(0)
            sentFrames.set(0)
            progressUpdates.set(0)
            messagesSent.set(0)
            successfulMessages.set(0)
            failedMessages.set(0)
            skippedFrames.set(0)
            // Reset ProductionCompleted flag for next session
            productionCompleted.set(false)
            // Reset force stop flag for next session
            forceStop.set(false)
            LipsyncLogger.d(TAG, " Internal state reset complete (including ProductionCompleted and FORCE STOP flags)")

            // Send stop message
            LipsyncLogger.d(TAG, "Step 2: Sending StopProduction message...")
            // The counters were just zeroed, so this StopProduction send is the first entry of the
            // fresh message counts.
            messagesSent.incrementAndGet()
            val stopMessage = LipSyncMessage.StopProduction(lipSyncOrchestrator.sessionId)
            val sendResult = sendMessage(stopMessage)

            // A failed stop message is only logged as a warning; onStop still returns success.
            if (sendResult.isFailure) {
                failedMessages.incrementAndGet()
                LipsyncLogger.w(TAG, " Failed to send stop message: ${sendResult.exceptionOrNull()?.message}")
            } else {
                successfulMessages.incrementAndGet()
                LipsyncLogger.d(TAG, " StopProduction message sent")
            }

            LipsyncLogger.i(TAG, " Frame production stopped and reset for next session")
            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e(TAG, " Failed to stop frame production", e)
            LipsyncLogger.e(TAG, " PRODUCTION STOP FAILED: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Release the production job, the audio interface and collected metrics.
     */
    override fun onRelease() {
        // Unlike onStop it neither raises forceStop nor resets the audio sync manager; with
        // audioInterface dropped, onStart fails until onInitialize runs again.
        LipsyncLogger.i(TAG, " RELEASING FRAME PRODUCER RESOURCES")
        productionJob?.cancel()
        productionJob = null
        audioInterface = null
        frameDurations.clear()
        progressUpdates.set(0)
        messagesSent.set(0)
        successfulMessages.set(0)
        failedMessages.set(0)
        LipsyncLogger.i(TAG, " FrameProducerJob resources released")
    }

    fun throttleProduction() {
        // compareAndSet makes repeated calls harmless and logs only when the state really changes;
        // removeThrottle below works the same way.
        if (throttled.compareAndSet(false, true)) {
            LipsyncLogger.i(TAG, "⏸️ Producer throttle enabled")
        }
    }

    fun removeThrottle() {
        if (throttled.compareAndSet(true, false)) {
            LipsyncLogger.i(TAG, "▶️ Producer throttle removed")
        }
    }

    /**
     * Set display completion flag
     */
    fun setDisplayCompleted(completed: Boolean) {
        // Read by shouldContinueStreaming: once true, a streaming loop stops as soon as it has
        // used up the audio frames already available, even if streaming has not completed.
        displayCompleted.set(completed)
        LipsyncLogger.d(TAG, "🎬 Display completion flag set to: $completed")
        if (completed) {
            LipsyncLogger.d(TAG, "🏁 Display completed - FrameProducerJob can stop waiting for delayed chunks")
        }
    }


    /**
     * Main production loop - generates lip sync frames based on audio timeline
     */
    private suspend fun runProductionLoop() {
        // Runs inside coroutineScope so isActive reflects this coroutine's cancellation. Pacing is
        // per frame: each pass delays by the target interval minus the time that frame took, with
        // no catch-up for frames that ran long.
        coroutineScope {
            LipsyncLogger.d(TAG, "=== PRODUCTION LOOP STARTED ===")


            val config = productionConfig
            val startVideoFrame = config.startVideoFrame
            val totalFrames = config.totalAudioFrames
            val targetFps = config.targetFps
            // Truncated to whole milliseconds; targetFps 30 gives 33 ms, so the loop paces at
            // about 30.3 fps.
            val frameInterval = (1000f / targetFps).toLong()

            LipsyncLogger.i(TAG, "🎯 Starting production with target FPS: $targetFps (interval: ${frameInterval}ms)")

            LipsyncLogger.i(TAG, " Production started: ${totalFrames} frames, ${targetFps}fps")
            LipsyncLogger.d(TAG, " Audio config - start: ${config.audioStartTime}, total frames: ${config.totalAudioFrames}")

            // Progress monitoring variables
            var lastTime = System.currentTimeMillis()
            var frameCount = 0
            progressUpdates.set(0)

            var localFrameIndex = 0
            // Fetched once per run; the loop body and shouldContinueStreaming both read this same
            // manager.
            val audioSyncManager = audioInterface!!.getAudioSyncManager()!!
            // In non-streaming mode the loop ends after totalFrames indexes; in streaming mode it
            // follows the manager's live frame count and completion state instead.
            while (isActive && shouldContinueStreaming(localFrameIndex, totalFrames, audioSyncManager)) {

                // FORCE STOP: Check atomic flag first for immediate termination
                if (forceStop.get()) {
                    LipsyncLogger.d(TAG, "🛑 FORCE STOP detected - immediate termination")
                    break
                }

                // Throttle loop if needed
                if (throttled.get()) {
                    // Throttling neither advances localFrameIndex nor touches counters; the 10 ms
                    // poll keeps the loop checking forceStop and cancellation.
                    delay(10)
                    continue
                }

                // In streaming mode, wait until audio for this frame has arrived
                if (audioSyncManager.isStreamingMode() && localFrameIndex >= audioSyncManager.totalAudioFrames) {
                    // Audio for this index has not been extracted yet, so the loop polls every 10
                    // ms; e.g. index 50 waits while only 48 audio frames exist.
                    delay(10)
                    continue
                }

                val frameStartTime = System.currentTimeMillis()

                try {
                    // The audio index counts from zero, while the avatar index starts at
                    // startVideoFrame and wraps around the avatar buffer, so the two usually
                    // differ.
                    val videoFrameIndex = calculateVideoFrameIndex(startVideoFrame, localFrameIndex, AvatarFrameBuffer.frameCount)

                    LipsyncLogger.d(TAG, "🎬 Frame $localFrameIndex: (local=$localFrameIndex, frame=$videoFrameIndex, total=$totalFrames)")

                    val decodedFrame = awaitDecodedAvatarFrame(videoFrameIndex)
                    // A missing avatar frame is skipped without counting framesProduced, recording
                    // a duration or delaying, so the next index is tried at once.
                    if (decodedFrame == null) {
                        LipsyncLogger.w(TAG, "⚠️ Frame $localFrameIndex: avatar frame $videoFrameIndex not available, skipping")
                        skippedFrames.incrementAndGet()
                        localFrameIndex++
                        continue
                    }

                    // Process frame using mel spectrogram + avatar frame matching
                    val result = processEnhancedFrameUsingMouth(localFrameIndex, videoFrameIndex, decodedFrame)

                    if (result.isSuccess) {
                        // Safe after the isSuccess check; the result's display bitmap travels with
                        // the SendTo message to the DISPLAY queue.
                        val lipSyncResult = result.getOrNull()!!

                        // Send result to display queue
                        val displayMessage = LipSyncMessage.SendTo(
                            DestinationQueue.DISPLAY,
                            lipSyncResult,
                            lipSyncOrchestrator.sessionId
                        )

                        messagesSent.incrementAndGet()
                        val sendResult = sendMessage(displayMessage)
                        // A failed send counts as both a failed message and a skipped frame; the
                        // frame is not retried.
                        if (sendResult.isSuccess) {
                            successfulMessages.incrementAndGet()
                            sentFrames.incrementAndGet()
                            LipsyncLogger.v(TAG, "📤 Frame $localFrameIndex sent to display")
                        } else {
                            failedMessages.incrementAndGet()
                            skippedFrames.incrementAndGet()
                            LipsyncLogger.e(TAG, "❌ Frame $localFrameIndex send failed: ${sendResult.exceptionOrNull()?.message}")
                        }

                    } else {
                        LipsyncLogger.w(TAG, "⚠️ Frame $localFrameIndex: processing failed, skipping")
                        skippedFrames.incrementAndGet()
                    }

                    // Reached for sent, unsent and failed-processing frames alike, so
                    // framesProduced and frameCount count attempts, not deliveries.
                    framesProduced.incrementAndGet()
                    frameCount++
                    localFrameIndex++  // Increment LOCAL frame counter

                    // Track frame duration for monitoring
                    val frameDurationSafe = (System.currentTimeMillis() - frameStartTime)
                    // One entry is added per processed frame for the whole session; only onStart
                    // and onRelease clear the list.
                    frameDurations.add(frameDurationSafe)

                    // Record frame time for FPS tracking
                    frameRateChecker?.recordFrame()

                    // Progress reporting
                    if (config.enableProgressReporting && frameCount % 30 == 0) {
                        // Runs after every 30th processed frame; e.g. 30 frames over 1.2 s log
                        // 25.0 fps, and index 60 of 240 logs 25% through integer division.
                        val currentTime = System.currentTimeMillis()
                        val elapsed = (currentTime - lastTime) / 1000.0
                        // The division is done in Double, so two reports within the same
                        // millisecond give Infinity rather than an exception.
                        val currentFps = 30.0 / elapsed
                        lastTime = currentTime

                        LipsyncLogger.i(TAG, "📊 PROGRESS: Local=$localFrameIndex(${localFrameIndex * 100 / totalFrames}%), Sent=${sentFrames.get()}, Skipped=${skippedFrames.get()}, FPS=${"%.1f".format(currentFps)}")

                        // Send progress update
                        progressUpdates.incrementAndGet()
                        // Passes localFrameIndex, which also counts skipped indexes, as
                        // framesCompleted.
                        sendProgressUpdate(localFrameIndex, totalFrames)

                        // Check FPS and log stats
                        frameRateChecker?.getCurrentStats()?.apply {
                            if (!isPerformanceGood()) {
                                LipsyncLogger.d(TAG, toString())
                            }
                        }
                    }

                    // Performance monitoring
                    if (frameDurationSafe > frameInterval * 1.5) {
                        // Warns when a frame took more than 1.5 intervals, e.g. above 49.5 ms at a
                        // 33 ms interval.
                        LipsyncLogger.w(TAG, "⚠️ Frame $localFrameIndex took ${frameDurationSafe}ms (target: ${frameInterval}ms)")
                    }

                    // Delay to maintain frame rate
                    val delayTime = frameInterval - frameDurationSafe
                    // E.g. a 33 ms interval and a 20 ms frame give a 13 ms delay; a frame taking
                    // 33 ms or more gets no delay and the next starts at once.
                    if (delayTime > 0) {
                        delay(delayTime)
                        LipsyncLogger.v(TAG, "⏱️ Frame $localFrameIndex: Delayed ${delayTime}ms to maintain ${targetFps}FPS")
                    } else {
                        LipsyncLogger.v(TAG, "⚡ Frame $localFrameIndex: No delay needed (processing took ${frameDurationSafe}ms)")
                    }

                } catch (e: CancellationException) {
                    // Rethrown so cancellation from onStop or onRelease ends the loop instead of
                    // being counted as a skipped frame.
                    throw e
                } catch (e: Exception) {
                    LipsyncLogger.e(TAG, "❌ Frame $localFrameIndex error", e)
                    // Any other error skips this index and moves on without the pacing delay.
                    skippedFrames.incrementAndGet()
                    localFrameIndex++
                }
            }

            // Production completed
            productionCompleted.set(true)
            // Reached whenever the while loop ends, including a forceStop break or isActive
            // turning false; a CancellationException thrown inside the try skips this block.
            LipsyncLogger.d(TAG, "=============================")
            LipsyncLogger.d(TAG, " PRODUCTION COMPLETED")
            LipsyncLogger.d(TAG, " Final Stats - Local frames: $localFrameIndex/$totalFrames ($frameCount processed), Completed: ${productionCompleted.get()}")

            LipsyncLogger.i(TAG, "🎉 Production complete: ${sentFrames.get()} frames sent, ${skippedFrames.get()} skipped")

            // Send completion message
            val completeMessage = LipSyncMessage.ProductionComplete(
                totalFrames = sentFrames.get(),
                duration = System.currentTimeMillis() - startTimeMillis.get(),
                sessionId = lipSyncOrchestrator.sessionId
            )
            // duration runs from startTimeMillis, so it includes any onResume shift; this send is
            // not added to the message counters and its result is not checked.
            sendMessage(completeMessage)
        }
    }

    /**
     * Prime decoding ahead and wait for the avatar frame at the given video frame index.
     * Returns null when no frame is available.
     */
    internal suspend fun awaitDecodedAvatarFrame(videoFrameIndex: Int): DecodedAvatarFrame? {
        // JPEG mode is read before the wait and stored in the returned DecodedAvatarFrame; a null
        // from awaitProducerFrame makes the loop skip this index.
        val isJpegMode = AvatarFrameBuffer.isInJpegMode()
        AvatarFrameBuffer.primeProducerDecodeAhead(videoFrameIndex)
        val bitmap = AvatarFrameBuffer.awaitProducerFrame(videoFrameIndex) ?: return null
        return DecodedAvatarFrame(videoFrameIndex, bitmap, isJpegMode)
    }

    /**
     * Send a production progress message and count the outcome.
     */
    internal suspend fun sendProgressUpdate(framesCompleted: Int, totalFrames: Int) {
        // Measured from startTimeMillis, so after onResume it reflects the shifted start rather
        // than raw wall time since onStart.
        val elapsedTime = System.currentTimeMillis() - startTimeMillis.get()
        messagesSent.incrementAndGet()
        val progressMessage = LipSyncMessage.ProductionProgress(
            framesCompleted,
            totalFrames,
            elapsedTime,
            lipSyncOrchestrator.sessionId
        )
        val sendResult = sendMessage(progressMessage)
        if (sendResult.isSuccess) {
            successfulMessages.incrementAndGet()
        } else {
            failedMessages.incrementAndGet()
        }
    }

    /**
     * Process enhanced frame using mel spectrogram and avatar frame matching (proper Wav2Lip flow)
     *
     * Flow:
     * 1. Get mel spectrogram input from the audio sync manager
     * 2. Get mouth input for the video frame from Wav2LipInputBuffer
     * 3. Run inference
     * 4. Get mouth coordinates and composite the model output onto the avatar frame
     */
     internal suspend fun processEnhancedFrameUsingMouth(audioFrameIndex: Int, videoFrameIndex: Int, decodedFrame: DecodedAvatarFrame): Result<LipSyncData> {
         // Cleared once the frame bitmap has been handed over to the result
         var shouldRecycle = decodedFrame.shouldRecycle
         // The finally block recycles the decoded bitmap while shouldRecycle is still set. Every
         // early return (no audio input, no mouth input, failed inference) or exception therefore
         // frees it, when the frame's own flag allowed that. Both success paths clear the flag
         // because the bitmap, or a composite made from it, now belongs to the result.
         try {
             // Proper Wav2Lip flow: mel spectrogram → avatar frame → inference
             val audioSyncManager = this.audioInterface!!.getAudioSyncManager()!!
             // Audio is looked up by the audio index and mouth data by the video index; they
             // differ whenever startVideoFrame is non-zero or the avatar buffer wraps.
             val wav2lipInput = audioSyncManager.getModelInputForFrame(audioFrameIndex)
             if (wav2lipInput == null) {
                 return Result.failure( IllegalStateException("No audio input for frame $audioFrameIndex"))
             }

             val bitmap = decodedFrame.bitmap

             // Get mouth input from mouth input buffer using the video frame index
             val mouthInput = Wav2LipInputBuffer.getMouthInputData(videoFrameIndex)
             if (mouthInput == null) {
                 return Result.failure(IllegalStateException("No mouth input for frame $videoFrameIndex"))
             }
             LipsyncLogger.d(TAG, "INFER producer audioFrame=$audioFrameIndex usingVideoFrame=${decodedFrame.frameIndex}")
             // Run inference directly with proper pairing
             val inferenceResult = Wav2LipHDManager.runInferenceWithPreprocessedDataRaw(
                 wav2lipInput, // Mel spectrogram input (audio data at audioFrameIndex)
                 mouthInput    // Mouth input (frame data at videoFrameIndex)
             )

             if (inferenceResult.isFailure) {
                 return Result.failure( inferenceResult.exceptionOrNull() ?: Exception("Wav2Lip inference failed"))
             }
             // Safe after the isFailure check above.
             val modelOutput = inferenceResult.getOrNull()!!


             // Get face coordinates for compositing
             val faceCoordinates = Wav2LipInputBuffer.getMouthCoordinates(videoFrameIndex)
             // Without face coordinates nothing is composited; the untouched avatar bitmap is
             // returned as an Inactive frame, and the model output is not used.
             if (faceCoordinates == null) {
                 LipsyncLogger.w(TAG, " Frame $audioFrameIndex: No face coordinates found, creating inactive frame")

                 // Create inactive LipSyncData when no face coordinates are available
                 val frameInterval = 1000f / productionConfig.targetFps
                 // audioTimeMs is the frame's place on the audio timeline; e.g. targetFps 25 gives
                 // 40 ms per frame, so frame 50 at speed 1.5 lands at 3000 ms.
                 val timestamp = (frameInterval * audioFrameIndex * playbackSpeed).toLong()

                 val lipSyncData = LipSyncData(
                     frameIndex = audioFrameIndex,
                     performanceMetrics = null,
                     audioTimeMs = timestamp,
                     displayBitmap = bitmap, // Keep original frame for display (no composite since no face detected)
                     lipSyncState = LipSyncState.Inactive // Mark as inactive
                 )

                 // The original frame is now owned by the result
                 shouldRecycle = false
                 return Result.success(lipSyncData)
             }

             // Apply conditional sharpening at model output resolution BEFORE compositing
             val sharpenMode = if (LipSyncConfigManager.isSharpeningEnabled) {
                 OptimizedImageProcessor.SharpeningMode.ModelOutput
             } else {
                 OptimizedImageProcessor.SharpeningMode.None
             }
             
             // Both the sharpening switch and its intensity are read from LipSyncConfigManager on
             // every frame, so a change applies from the next frame on.
             val compositeBitmap = imageProcessor.processEnhancerToCompositeBitmapWithSharpening(
                 modelOutput,           // Raw model output
                 bitmap,                // Original frame background
                 faceCoordinates,       // Pre-calculated coordinates
                 sharpenMode,           // Sharpen at model output resolution
                 LipSyncConfigManager.sharpeningIntensity
             )
             // Release the bitmap if using JPEG mode
             if (AvatarFrameBuffer.isInJpegMode() && compositeBitmap !== bitmap) {
                 // In JPEG mode the decoded avatar bitmap is freed here once a distinct composite
                 // exists; if the processor returned the same object it is kept, since it is the
                 // display bitmap.
                 if (!bitmap.isRecycled) {
                     bitmap.recycle()
                 }
             }
             // From here the finally block leaves the bitmap alone; outside JPEG mode it is not
             // recycled by this method at all.
             shouldRecycle = false

             // Create LipSyncData for this frame
             val frameInterval = 1000f / productionConfig.targetFps
             // Same timestamp rule as the Inactive path, so Active and Inactive frames share one
             // timeline.
             val timestamp = (frameInterval * audioFrameIndex * playbackSpeed).toLong()

             val lipSyncData = LipSyncData(
                 frameIndex = audioFrameIndex,
                 performanceMetrics = null,
                 audioTimeMs = timestamp,
                 displayBitmap = compositeBitmap, // Pre-composited frame
                 lipSyncState = LipSyncState.Active
            )

             return Result.success(lipSyncData)

         } catch (e: Exception) {
             LipsyncLogger.e(TAG, " Frame $audioFrameIndex: Processing failed", e)
             // The catch only logs and wraps the error; the finally block still recycles the
             // bitmap when shouldRecycle is set.
             return Result.failure(e)
         } finally {
             // Clean up the frame bitmap unless it was handed over to the result
             if (shouldRecycle && !decodedFrame.bitmap.isRecycled) {
                 decodedFrame.bitmap.recycle()
             }
         }
     }


    /**
     * Get production progress information
     */
    override fun getProgress(): ProductionProgress {
        // Based on framesProduced, so indexes skipped for a missing avatar frame do not advance
        // it; e.g. 60 of 240 gives 25%, and at 20 ms per frame the 180 left give 3600 ms
        // remaining. A totalFrames of 0 yields 0% rather than NaN.
        val completed = framesProduced.get()
        val totalFrames = productionConfig.totalAudioFrames
        val elapsedTime = if (startTimeMillis.get() > 0) {
            System.currentTimeMillis() - startTimeMillis.get()
        } else 0L

        val progressPercentage = if (totalFrames > 0) {
            completed.toFloat() / totalFrames * 100f
        } else 0f

        val averageFrameTime = if (frameDurations.isNotEmpty()) {
            frameDurations.average().toFloat()
        } else 0f

        // Clamped so a run that passes the configured count reports 0 remaining instead of a
        // negative estimate.
        val remainingFrames = (totalFrames - completed).coerceAtLeast(0)
        val estimatedTimeRemaining = if (averageFrameTime > 0) {
            (remainingFrames * averageFrameTime).toLong()
        } else 0L

        return ProductionProgress(
            currentFrame = completed,
            totalFrames = totalFrames,
            progressPercentage = progressPercentage,
            elapsedTimeMs = elapsedTime,
            estimatedTimeRemainingMs = estimatedTimeRemaining,
            averageFrameTimeMs = averageFrameTime
        )
    }

    /**
     * Get production statistics for monitoring
     */
    override fun getStatistics(): ProductionStatistics {
        // Success rate compares sent frames with sent plus skipped; e.g. 90 sent and 10 skipped
        // give 90%, and no frames at all give 0%. Min and max fall back to 0 on an empty duration
        // list.
        val sent = sentFrames.get()
        val skipped = skippedFrames.get()
        val totalTime = if (startTimeMillis.get() > 0) {
            System.currentTimeMillis() - startTimeMillis.get()
        } else 0L

        val averageFrameTime = if (frameDurations.isNotEmpty()) {
            frameDurations.average().toFloat()
        } else 0f

        val minFrameTime = if (frameDurations.isNotEmpty()) {
             frameDurations.minOrNull() ?: 0L
        } else 0L

        val maxFrameTime = if (frameDurations.isNotEmpty()) {
            frameDurations.maxOrNull() ?: 0L
        } else 0L

        val totalFrames = sent + skipped
        val successRate = if (totalFrames > 0) {
            (sent.toFloat() / totalFrames) * 100f
        } else 0f

        return ProductionStatistics(
            totalFramesProduced = sent,
            totalProcessingTimeMs = totalTime,
            averageFrameTimeMs = averageFrameTime,
            minFrameTimeMs = minFrameTime,
            maxFrameTimeMs = maxFrameTime,
            errorCount = skipped,
            successRate = successRate
        )
    }




    /**
     * Configure audio for production
     */
    override suspend fun configureAudio(audioConfig: AudioConfig): Result<Boolean> {
        // Only on success is productionConfig rebuilt, copying every field except
        // totalAudioFrames, which comes from the audio interface; on failure the config is left as
        // it was and the failure is passed back.
        val audioInterface = this.audioInterface
        if (audioInterface == null) {
            return Result.failure(IllegalStateException("Audio interface not initialized"))
        }


        LipsyncLogger.i(TAG, " Configuring audio for production...")
        val result = audioInterface.configureAudio(audioConfig)
        if (result.isSuccess) {
            // Get actual total frames from audioInterface
            val actualTotalFrames = audioInterface.getTotalAudioFrames()
            LipsyncLogger.i(TAG, " CRITICAL DEBUG: totalFrames from audioInterface = ${actualTotalFrames}")
            // Configure production settings
            productionConfig = FrameProductionConfig(
                startVideoFrame = productionConfig.startVideoFrame,
                totalAudioFrames = actualTotalFrames,
                targetFps = productionConfig.targetFps,
                audioStartTime = productionConfig.audioStartTime,
                enablePerformanceTracking = productionConfig.enablePerformanceTracking,
                enableProgressReporting = productionConfig.enableProgressReporting,
                maxQueueSize = productionConfig.maxQueueSize
            )
        } else {
            LipsyncLogger.e(TAG, " Audio configuration failed: ${result.exceptionOrNull()?.message}")
        }

        return result
    }

    /**
     * Get audio production interface
     */
    override fun getAudioProductionInterface(): AudioProductionInterface? {
        return audioInterface
    }

    /**
     * Get initialized AudioSyncManager for streaming chunk processing
     */
    fun getAudioSyncManager(): AudioSyncManager? {
        return audioInterface?.getAudioSyncManager()
    }

    /**
     * Enqueue a streaming PCM chunk (base64) for batch mel extraction.
     * Delegates to AudioSyncManager.
     */
    override suspend fun enqueueStreamingChunk(base64Chunk: String, isLastChunk: Boolean): Result<Boolean> {
        // A missing manager and a thrown exception both yield success(true), so the caller is not
        // failed; a failure reported by the manager itself is passed back unchanged.
        try {
            val audioSyncManager = getAudioSyncManager()
            if (audioSyncManager == null) {
                LipsyncLogger.w(TAG, "⚠️ AudioSyncManager not available for streaming chunk processing")
                return Result.success(true) // Don't fail the whole process
            }
            
            LipsyncLogger.v(TAG, "🎵 Processing streaming chunk for mel extraction: ${base64Chunk.length} chars (isLastChunk: $isLastChunk)")
            val result = audioSyncManager.enqueueStreamingChunk(base64Chunk, isLastChunk)
            
            if (result.isSuccess) {
                LipsyncLogger.v(TAG, "✅ Streaming chunk processed for mel extraction successfully")
                return result
            } else {
                LipsyncLogger.w(TAG, "⚠️ Mel extraction failed: ${result.exceptionOrNull()?.message}")
                return result
            }
        } catch (e: Exception) {
            LipsyncLogger.w(TAG, "⚠️ Exception during streaming chunk processing: ${e.message}")
            // Don't fail the caller even if mel extraction fails
            return Result.success(true)
        }
    }

    /**
     * Central place for mapping global/local audio frame index → video frame index.
     * start = video frame where playback begins; audio idx = 0..N
     */
    internal fun calculateVideoFrameIndex(startFrame: Int, audioFrameIndex: Int, bufferFrameCount: Int): Int {
        // Wraps around the avatar buffer: start 10, audio index 95 and 100 buffered frames give 5.
        // A bufferFrameCount of 0 throws ArithmeticException, which the loop catches and counts as
        // a skipped frame.
        val frameIndex = (startFrame + audioFrameIndex) % bufferFrameCount
        LipsyncLogger.v(TAG, " Video frame calculation: start=$startFrame, audio=$audioFrameIndex, buffer=$bufferFrameCount -> $frameIndex")
        return frameIndex
    }

    /**
     * Determine if production should continue for dynamic streaming support
     */
    internal fun shouldContinueStreaming(localFrameIndex: Int, totalFrames: Int, audioSyncManager: AudioSyncManager): Boolean {
        // In streaming mode the loop continues while audio frames remain, or while neither the
        // display nor the stream has finished. E.g. at index 120 with 120 audio frames it keeps
        // waiting until streaming completes or display is marked done, and stops at whichever
        // comes first.
        if (audioSyncManager.isStreamingMode() ) {
            val currentTotalFrames = audioSyncManager.totalAudioFrames
            val hasMoreFrames = localFrameIndex < currentTotalFrames
            // Only logged; it plays no part in the decision.
            val isStreamingActive = audioSyncManager.isStreamingActive
            val isStreamingCompleted = audioSyncManager.isStreamingCompleted()
            val displayCompleted = this.displayCompleted.get()

            LipsyncLogger.v("STREAMING_DEBUG", "🔍 Streaming production check:")
            LipsyncLogger.v("STREAMING_DEBUG", "   localFrameIndex: $localFrameIndex")
            LipsyncLogger.v("STREAMING_DEBUG", "   currentTotalFrames: $currentTotalFrames")
            LipsyncLogger.v("STREAMING_DEBUG", "   hasMoreFrames: $hasMoreFrames")
            LipsyncLogger.v("STREAMING_DEBUG", "   isStreamingActive: $isStreamingActive")
            LipsyncLogger.v("STREAMING_DEBUG", "   isStreamingCompleted: $isStreamingCompleted")
            LipsyncLogger.v("STREAMING_DEBUG", "   displayCompleted: $displayCompleted")

            val shouldContinue = hasMoreFrames || (!displayCompleted && !isStreamingCompleted)
            LipsyncLogger.v("STREAMING_DEBUG", "   shouldContinue: $shouldContinue (hasMoreFrames=$hasMoreFrames || (!displayCompleted=$displayCompleted && !isStreamingCompleted=$isStreamingCompleted))")

            return shouldContinue
        } else {
            // For non-streaming, stop at the configured frame count
            return localFrameIndex < totalFrames
        }
    }

    /**
     * Configure the frame producer job
     */
    override fun configure(config: FrameProductionConfig) {
        // Replaces the whole config without checks; a non-positive totalAudioFrames is only
        // refused later by onStart.
        productionConfig = config
        LipsyncLogger.i(TAG, " FrameProducerJob configured:")
    }


    companion object {
        /**
         * Used both as the log tag and as the name handed to FrameRateChecker.
         */
        private const val TAG = "FrameProducerJob"
    }
}
