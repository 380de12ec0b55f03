/*
 * Runs one production pass for a FrameProducerJob. It first tells the consumer which video frame
 * playback starts from. It then steps through audio frame indices, maps each one to a video frame,
 * waits for that decoded avatar frame, processes it and sends the result as FrameProduced under a
 * session id captured once. State is shared through the job's atomic flags (running, force stop,
 * pause, completion, throttling) and message counters that are updated around each send. In
 * streaming mode the loop waits when it gets ahead of the available mel frames, sends
 * ProductionCompleted once, and clears that flag when more data arrives. After the loop it signals
 * completion unless a streaming wait already did.
 */
package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Owns the frame production loop for [FrameProducerJob], including start signaling,
 * chunk-aware frame progression, processing, and completion handling.
 */
internal class FrameProductionLoop(
    private val job: FrameProducerJob
) {
    /**
     * Suspends on pause, back-pressure and throttling delays, and rethrows cancellation so the
     * calling coroutine can end it. Both job.audioInterface and its audio sync manager must be set
     * before calling, or the !! below throws before any message is sent.
     */
    suspend fun run() {
        LipsyncLogger.i(TAG, " Starting production loop")
        
        val audioInterface = job.audioInterface!!
        val audioSyncManager = audioInterface.getAudioSyncManager()!!
        
        // Get configuration parameters from immutable ProductionConfig
        val startVideoFrame = job.productionConfig.startVideoFrame
        // This is the initial count from the config. The live count is re-read from
        // audioSyncManager on each iteration, and the two can differ once streaming adds frames.
        val totalAudioFrames = job.productionConfig.totalAudioFrames
        
        // Read once and passed to calculateVideoFrameIndex on every frame, so the video range
        // stays fixed for the whole run.
        val frameRange = audioSyncManager.videoBufferFrameCount
        
        // The run's session, taken once: a frame still in processing when a stop renews the
        // orchestrator's session keeps the old one, so the restarted display drops it.
        val sessionId = job.orchestrator.sessionId

        // Send playback start message using the start frame index
        LipsyncLogger.i(TAG, "🎬 Sending PlaybackStartFrame message: startVideoFrame=$startVideoFrame")
        // Sent before any frame. A failure is only logged, production goes ahead anyway, and no
        // message counter changes for this send.
        job.sendMessage(
            LipSyncMessage.PlaybackStartFrame(
                startFrameIndex = startVideoFrame,
                sessionId = sessionId
            )
        ).onSuccess {
            LipsyncLogger.i(TAG, "✅ PlaybackStartFrame message sent successfully")
        }.onFailure { error ->
            LipsyncLogger.e(TAG, "❌ Failed to send PlaybackStartFrame message: $error")
        }
        
        // Counts audio frames from zero for this run. The video index comes from it together with
        // startVideoFrame.
        var localFrameIndex = 0
        
        // Only a successful send resets this counter. A processing failure, a send failure or a
        // thrown exception each add one, and five in a row end the loop.
        var consecutiveErrors = 0

        // Diagnostic only: the loop below evaluates its own condition
        val canEnterLoop = job.isRunning() && totalAudioFrames > 0
        LipsyncLogger.e("CRITICALBUG", "🔍 LOOP ENTRY CHECK:")
        LipsyncLogger.e("CRITICALBUG", "   localFrameIndex = 0")
        LipsyncLogger.e("CRITICALBUG", "   totalAudioFrames = $totalAudioFrames")
        LipsyncLogger.e("CRITICALBUG", "   localFrameIndex < totalAudioFrames = ${totalAudioFrames > 0}")
        LipsyncLogger.e("CRITICALBUG", "   isRunning() = ${job.isRunning()}")
        LipsyncLogger.e("CRITICALBUG", "   canEnterLoop = $canEnterLoop")

        
        var sentFrameCount = 0
        // Starting at zero means the first processed frame always logs progress, because the
        // current time is far more than 1000 ms past zero.
        var lastProgressLogTime = 0L
        
        // The loop can run past the initial totalAudioFrames in streaming mode, because
        // shouldContinueStreaming also receives audioSyncManager.
        while (job.isRunning() && !job.forceStop.get() &&
            job.shouldContinueStreaming(localFrameIndex, totalAudioFrames, audioSyncManager)
        ) {
            try {
                // Check for force stop signal
                if (job.forceStop.get()) {
                    LipsyncLogger.i(TAG, "🛑 FORCE STOP detected - terminating production immediately at frame $localFrameIndex")
                    break
                }
                // The index is not advanced while paused, so the same frame is retried after each
                // 10 ms poll, once the while condition has been rechecked.
                if (job.isPaused()) {
                    delay(10)
                    continue
                }
                if (!job.isRunning.get()) {
                    LipsyncLogger.d(TAG, "Production stopped mid-loop")
                    break
                }
                
                val frameStartTime = System.currentTimeMillis()
                // Read fresh on every iteration because streaming chunks can raise it between
                // frames.
                val availableFrames = audioSyncManager.totalAudioFrames
                val streamingMode = audioSyncManager.isStreamingMode()
                val melDataAvailable = localFrameIndex < availableFrames
                
                // New streaming data arrived after completion was signalled: start a new production cycle
                if (melDataAvailable && streamingMode && job.productionCompleted.get()) {
                    LipsyncLogger.i(TAG, "🔄 New mel data available - resetting ProductionCompleted flag to allow new production cycle")
                    LipsyncLogger.i(TAG, "   Frame $localFrameIndex now available (total: $availableFrames)")
                    job.productionCompleted.set(false)
                }
                
                LipsyncLogger.v("MEL_CONSUMPTION", "🔍 MEL DATA CONSUMPTION CHECK:")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Requesting frame: $localFrameIndex")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Available mel frames: $availableFrames")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Mel data available: $melDataAvailable")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Streaming mode: $streamingMode")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Production gap: ${availableFrames - localFrameIndex} frames")
                LipsyncLogger.v("MEL_CONSUMPTION", "   ProductionCompleted sent: ${job.productionCompleted.get()}")
                
                // Only streaming mode waits here. For example, with localFrameIndex 120 and 100
                // frames available, streaming polls, while non-streaming goes on to process frame
                // 120 regardless.
                if (!melDataAvailable && streamingMode) {
                    // --- BACK-PRESSURE LOGIC ---
                    LipsyncLogger.w("MEL_CONSUMPTION", "⚠️ PRODUCER WAITING: Requested frame $localFrameIndex but only $availableFrames available")
                    LipsyncLogger.w("MEL_CONSUMPTION", "   Producer is consuming faster than mel data production!")
                    // The flag limits the signal to once per wait period, not once per 10 ms poll.
                    // messagesSent is incremented before the send, so it counts attempts.
                    if (!job.productionCompleted.get()) {
                        // Signal completion once so the display side can finish if no more chunks arrive
                        job.productionCompleted.set(true)
                        job.messagesSent.incrementAndGet()
                        val completedResult = job.sendMessage(
                            LipSyncMessage.ProductionCompleted(sessionId)
                        )
                        if (completedResult.isSuccess) {
                            job.successfulMessages.incrementAndGet()
                            LipsyncLogger.i(TAG, "✅ ProductionCompleted sent - DisplayJob can now complete")
                            LipsyncLogger.i(TAG, "🔄 Continuing to wait for delayed streaming chunks...")
                        } else {
                            job.failedMessages.incrementAndGet()
                            LipsyncLogger.e(TAG, "❌ Failed to send ProductionCompleted: ${completedResult.exceptionOrNull()}")
                        }
                    }
                    // Small delay before checking for new mel data again.
                    delay(10)
                    // Skips the index increment so the same frame is requested again on the next
                    // pass.
                    continue
                }
                
                if (frameStartTime - lastProgressLogTime > 1000L) {
                    // Uses integer division against the initial count. For example, 150 of 200
                    // gives 75, and in streaming it can go above 100.
                    val progressPercent = if (totalAudioFrames > 0) localFrameIndex * 100 / totalAudioFrames else 0
                    LipsyncLogger.i(TAG, " PROGRESS: $localFrameIndex/$availableFrames ($progressPercent% of initial, streaming: $streamingMode)")
                    lastProgressLogTime = frameStartTime
                }
                
                val videoIndex = job.calculateVideoFrameIndex(startVideoFrame, localFrameIndex, frameRange)
                
                // A missing frame becomes an exception for the catch below, which counts an error
                // and skips this index.
                val decodedFrame = job.awaitDecodedAvatarFrame(videoIndex)
                    ?: throw IllegalStateException("No decoded video frame for index $videoIndex")
                
                val processingResult = job.processEnhancedFrameUsingMouth(localFrameIndex, videoIndex, decodedFrame)
                
                val processingTime = System.currentTimeMillis() - frameStartTime
                val availableFramesAfter = audioSyncManager.totalAudioFrames
                val melGrowth = availableFramesAfter - availableFrames
                LipsyncLogger.v("MEL_CONSUMPTION", "📈 POST-PROCESSING MEL STATUS:")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Frame $localFrameIndex processed in ${processingTime}ms")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Mel frames before: $availableFrames, after: $availableFramesAfter")
                LipsyncLogger.v("MEL_CONSUMPTION", "   Mel growth during processing: +$melGrowth frames")
                LipsyncLogger.v("MEL_CONSUMPTION", "   New production gap: ${availableFramesAfter - (localFrameIndex + 1)} frames")
                
                // On failure nothing is sent, but the index still advances further down, so this
                // audio frame produces no output.
                if (processingResult.isFailure) {
                    LipsyncLogger.e(TAG, " Frame $localFrameIndex: Processing failed: ${processingResult.exceptionOrNull()}")
                    consecutiveErrors++
                } else {
                    val data = processingResult.getOrNull()!!
                    val sendStartTime = System.currentTimeMillis()
                    job.messagesSent.incrementAndGet()
                    val sendResult = job.sendMessage(
                        LipSyncMessage.FrameProduced(
                            data,
                            System.currentTimeMillis(),
                            sessionId
                        )
                    )
                    val sendTime = System.currentTimeMillis() - sendStartTime
                    if (sendResult.isSuccess) {
                        job.successfulMessages.incrementAndGet()
                        job.sentFrames.incrementAndGet()
                        sentFrameCount++
                        consecutiveErrors = 0
                        
                        val totalTime = System.currentTimeMillis() - frameStartTime
                        LipsyncLogger.i(TAG, " Frame $localFrameIndex: COMPLETED - Processing: ${processingTime}ms, Send: ${sendTime}ms, Total: ${totalTime}ms")
                        
                        // frameRateChecker must be non-null here. It records only frames that were
                        // sent successfully.
                        val stats = job.frameRateChecker!!.recordFrame()
                        // Warn every 20 frames when too slow, unless throttling to the target rate
                        if (stats.isTooSlow() && !job.throttleToTargetFps.get() && stats.frameCount % 20 == 0) {
                            val averageFps = String.format("%.1f", stats.averageFps)
                            val targetFps = String.format("%.1f", stats.targetFps)
                            val fpsAccuracy = String.format("%.1f", stats.fpsAccuracy)
                            LipsyncLogger.w("PRODUCER_FPS_WARN", "producer below target: avg=$averageFps target=$targetFps accuracy=$fpsAccuracy%")
                        }
                    } else {
                        LipsyncLogger.e(TAG, " Frame $localFrameIndex: Failed to send message: ${sendResult.exceptionOrNull()}")
                        consecutiveErrors++
                    }
                }
                
                // Breaking here leaves localFrameIndex on the failing frame, so the check after
                // the loop usually takes the incomplete branch unless the initial count was
                // already reached.
                if (consecutiveErrors >= 5) {
                    LipsyncLogger.e(TAG, " Too many consecutive errors ($consecutiveErrors), stopping production")
                    break
                }
                
                // Progress reporting
                if (job.productionConfig.enableProgressReporting && localFrameIndex % 10 == 0) {
                    job.sendProgressUpdate(localFrameIndex, totalAudioFrames)
                }
                
                localFrameIndex++ // Move to next frame
                
                if (localFrameIndex % 10 == 0) {
                    LipsyncLogger.i(TAG, " PRODUCER PROGRESS: $localFrameIndex/$totalAudioFrames frames processed")
                }
                
                // Keep the production rate at the target FPS when throttling is enabled
                if (job.throttleToTargetFps.get()) {
                    val targetFps = LipSyncConfigManager.targetFps
                    // Truncated to whole milliseconds. For example, 25 fps gives 40 ms, so a frame
                    // that took 30 ms waits 10 more, and 30 fps gives 33 ms.
                    val frameIntervalMs = (1000.0 / targetFps).toLong()
                    val remainingMs = frameIntervalMs - (System.currentTimeMillis() - frameStartTime)
                    if (remainingMs > 0L) {
                        LipsyncLogger.v(TAG, " 🕒 Throttling production to match target FPS ($targetFps): delaying ${remainingMs}ms")
                        delay(remainingMs)
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the
                // general catch below would count cancellation as a frame error and keep looping.
                throw e
            } catch (e: Exception) {
                LipsyncLogger.e(TAG, " Frame $localFrameIndex: Unexpected error", e)
                LipsyncLogger.e("CRITICALBUG", "❌ EXCEPTION IN LOOP: frame=$localFrameIndex, error=${e.message}")
                consecutiveErrors++
                if (consecutiveErrors >= 5) {
                    LipsyncLogger.e(TAG, " Too many consecutive errors ($consecutiveErrors), stopping production")
                    LipsyncLogger.e("CRITICALBUG", "❌ TOO MANY ERRORS - BREAKING LOOP")
                    break
                }
                // Skip the failing frame
                localFrameIndex++
            }
        }

        
        LipsyncLogger.i(TAG," PRODUCER LOOP ENDED: processed=$localFrameIndex/$totalAudioFrames")
        
        // Check if all frames were actually processed
        if (localFrameIndex >= totalAudioFrames) {
            // In streaming mode, completion has already been signalled.
            if (audioSyncManager.isStreamingMode && job.productionCompleted.get()) {
                LipsyncLogger.i(TAG, " Production loop ended")
                return // Return from the whole function
            }
            else if (!audioSyncManager.isStreamingMode) {
                // Only non-streaming runs reset streaming state before signalling. Streaming runs
                // keep it so that later chunks can still be handled.
                audioSyncManager.resetStreamingState()
                LipsyncLogger.i(TAG, " All frames processed (non-streaming), resetting streaming state")
            } else {
                LipsyncLogger.i(TAG, " All current frames processed (streaming mode), preserving streaming state")
            }
            
            // Send the completion signal.
            job.productionCompleted.set(true)
            job.messagesSent.incrementAndGet()
            job.sendMessage(
                LipSyncMessage.ProductionCompleted(
                    sessionId = sessionId
                )
            ).onSuccess {
                job.successfulMessages.incrementAndGet()
                LipsyncLogger.i(TAG, " ProductionCompleted message sent successfully")
            }.onFailure {
                job.failedMessages.incrementAndGet()
            }

        } else {
            // Runs that end early send no ProductionCompleted, so the consumer gets no completion
            // signal from this path.
            LipsyncLogger.w(TAG, " Production ended but not all frames processed: $localFrameIndex/$totalAudioFrames")
            LipsyncLogger.w(TAG, " PRODUCER INCOMPLETE: $localFrameIndex/$totalAudioFrames frames processed")
        }
        
        LipsyncLogger.i(TAG, " Production loop ended")
    }

    private companion object {
        private const val TAG = "FrameProducerJob"
    }
}
