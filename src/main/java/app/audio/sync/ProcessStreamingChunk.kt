/*
 * Turns a stream of Base64 PCM16 chunks into mel chunks and video frame counts, keeping all of its
 * running state on AudioSyncManager so that each invocation continues where the last one stopped.
 * When a batch is due, the batch is prefixed with the byte tail kept from the previous batch and
 * converted to a mel spectrogram. The frames that tail produced are trimmed, and the result is
 * split by the manager's chunk processor. The running duration, the frame total and the frame map
 * are then advanced and published to melChunks and frameToChunkMap. The saved tail is prepended as
 * if the previous call carried the audio just before this one, so calls are expected in stream
 * order.
 */
package app.audio.sync

import android.util.Base64
import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Handles one streaming chunk. Each chunk is decoded as it arrives, joined as bytes to the
 * manager's buffer and re-encoded as Base64 text; the batch is processed once chunkBufferSize
 * chunks have arrived or the last chunk comes in, so most calls only append and return.
 */
internal class ProcessStreamingChunk(
    private val chunk: String,
    private val isLastChunk: Boolean,
    private val manager: AudioSyncManager
) {
    /**
     * Any exception that escapes process is logged with the elapsed time and returned as
     * Result.failure. Errors inside batch processing are caught further down and never reach this
     * handler.
     */
    suspend operator fun invoke(): Result<Boolean> {
        val processingStartTime = System.currentTimeMillis()
        return try {
            process(processingStartTime)
        } catch (e: Exception) {
            val totalTime = System.currentTimeMillis() - processingStartTime
            LipsyncLogger.e("StartStreamingLowLevel", "Error enqueueing streaming chunk after ${totalTime}ms", e)
            LipsyncLogger.e(AudioSyncManager.TAG, "Error enqueueing streaming chunk", e)
            Result.failure(e)
        }
    }

    /**
     * Returns a failure only for an empty chunk. Every other path returns success(true), including
     * a dropped chunk, a buffered chunk and a batch whose processing failed.
     */
    private suspend fun process(processingStartTime: Long): Result<Boolean> {
        LipsyncLogger.d("StartStreamingLowLevel", "Starting chunk processing: ${chunk.length} chars (isLastChunk: $isLastChunk)")
        LipsyncLogger.v(AudioSyncManager.TAG, "🎵 Processing streaming chunk: ${chunk.length} chars (isLastChunk: $isLastChunk)")

        val validationStartTime = System.currentTimeMillis()
        // This check runs before the streaming-mode check, so an empty chunk is a failure even
        // when streaming is off.
        if (chunk.isEmpty()) {
            LipsyncLogger.w(AudioSyncManager.TAG, "Empty streaming chunk received")
            return Result.failure(IllegalArgumentException("Empty chunk"))
        }
        LipsyncLogger.d("StartStreamingLowLevel", "Chunk validation completed in ${System.currentTimeMillis() - validationStartTime}ms")
        // Outside streaming mode the chunk is dropped and the buffer and count are left untouched,
        // yet the call still reports success.
        if (!manager.isStreamingMode) {
            LipsyncLogger.w(AudioSyncManager.TAG, "Received streaming chunk but not in streaming mode")
            LipsyncLogger.d("StartStreamingLowLevel", "Chunk rejected (not streaming mode) in ${System.currentTimeMillis() - processingStartTime}ms")
            return Result.success(true)
        }

        // Joined as bytes: a padded chunk's '=' inside the joined text would fail every later decode.
        val joined = Base64.decode(manager.recoveryBase64Buffer, Base64.NO_WRAP) + Base64.decode(chunk, Base64.DEFAULT)
        manager.recoveryBase64Buffer = Base64.encodeToString(joined, Base64.NO_WRAP)
        // The count is kept in chunks, not bytes, so a batch's size depends on how large each
        // incoming chunk was.
        manager.recoveryChunkCount++

        // Overlap-Save Implementation
        if (manager.recoveryChunkCount >= manager.chunkBufferSize || isLastChunk) {
            LipsyncLogger.i(AudioSyncManager.TAG, "🎵 Processing streaming batch: ${manager.recoveryChunkCount} chunks (isLast=$isLastChunk)")
            try {
                // Decode current batch PCM
                val decodeStartTime = System.currentTimeMillis()
                // The whole batch is decoded back to raw PCM bytes. Both the overlap tail and the
                // prepended input are cut from these bytes.
                val currentPcmBytes = Base64.decode(manager.recoveryBase64Buffer, Base64.NO_WRAP)
                val overlapDurationMs = LipSyncConfigManager.melOverlapDurationMs
                val sampleRate = 16000
                // Overlap in 16 kHz samples, the mel's rate. For example, 100 ms gives
                // 100 * 16000 / 1000 = 1600 samples, which is 8 mel frames to discard.
                val overlapFrames = (overlapDurationMs * sampleRate / 1000).toInt()
                // The kept bytes are the batch's own 24 kHz PCM16: 100 ms is 2400 samples, 4800 bytes.
                val overlapBytes = (overlapDurationMs * 24000 / 1000).toInt() * 2
                val overlapBase64: String
                var framesToDiscard = 0
                // A non-empty pendingPcmBytes means an earlier batch of this stream left a tail.
                // That tail is placed before the new bytes so the mel frames at the batch boundary
                // see real preceding audio.
                if (manager.pendingPcmBytes != null && manager.pendingPcmBytes!!.isNotEmpty()) {
                    // Combine prevOverlap + current batch
                    val combined = ByteArray(manager.pendingPcmBytes!!.size + currentPcmBytes.size)
                    System.arraycopy(manager.pendingPcmBytes!!, 0, combined, 0, manager.pendingPcmBytes!!.size)
                    System.arraycopy(currentPcmBytes, 0, combined, manager.pendingPcmBytes!!.size, currentPcmBytes.size)
                    overlapBase64 = Base64.encodeToString(combined, Base64.NO_WRAP)
                    // Frames to discard: overlap samples divided by the mel hop of 200
                    framesToDiscard = overlapFrames / 200
                    LipsyncLogger.d(AudioSyncManager.TAG, "🔄 Overlap-Save: Prepending ${manager.pendingPcmBytes!!.size} bytes, discarding first $framesToDiscard frames")
                } else {
                    // First batch or no overlap
                    overlapBase64 = manager.recoveryBase64Buffer
                    LipsyncLogger.d(AudioSyncManager.TAG, "🔄 Overlap-Save: First batch (or no overlap), processing as is")
                }

                // Save final overlap for next iteration
                if (!isLastChunk && currentPcmBytes.size >= overlapBytes) {
                    // Copies the last overlapBytes bytes of this batch for the next call. For
                    // example, a 48000-byte batch with a 4800-byte overlap keeps bytes 43200 to
                    // 47999.
                    manager.pendingPcmBytes = ByteArray(overlapBytes)
                    System.arraycopy(currentPcmBytes, currentPcmBytes.size - overlapBytes, manager.pendingPcmBytes!!, 0, overlapBytes)
                } else if (!isLastChunk) {
                    // If current batch is smaller than overlap, keep whole batch
                    manager.pendingPcmBytes = currentPcmBytes.clone()
                    LipsyncLogger.w(AudioSyncManager.TAG, "⚠️ Current batch smaller than overlap duration, saved full batch")
                } else {
                    // The last chunk clears the tail, so the next stream's first batch takes the
                    // no-overlap branch.
                    manager.pendingPcmBytes = null
                }

                // Extract mel spectrogram
                val extractionResult = manager.melDataManager.loadMelSpectrogramFromBase64PCM16(
                    overlapBase64,
                    24000,
                    1,
                    2,
                    16000
                )
                val extractionTime = System.currentTimeMillis() - decodeStartTime
                LipsyncLogger.d("StartStreamingLowLevel", "Mel spectrogram extraction completed in ${extractionTime}ms")
                // The buffer and count are cleared once extraction returns, whether it succeeded
                // or not. A failed extraction therefore drops that batch's audio, although its
                // tail has already been saved above.
                manager.recoveryBase64Buffer = ""
                manager.recoveryChunkCount = 0
                if (extractionResult.isSuccess) {
                    val melResult = extractionResult.getOrThrow()
                    
                    // Apply Slicing
                    val finalMelResult = if (framesToDiscard > 0) {
                        val originalFrames = melResult.numFrames
                        if (originalFrames > framesToDiscard) {
                            val newNumFrames = originalFrames - framesToDiscard
                            val newMel = Array(melResult.numMels) { i ->
                                melResult.melSpectrogram[i].copyOfRange(framesToDiscard, framesToDiscard + newNumFrames)
                            }
                            LipsyncLogger.d(AudioSyncManager.TAG, "✂️ Sliced Mel: $originalFrames -> $newNumFrames frames (discarded $framesToDiscard)")
                            melResult.copy(melSpectrogram = newMel, numFrames = newNumFrames)
                        } else {
                            LipsyncLogger.e(AudioSyncManager.TAG, "❌ Overlap frames ($framesToDiscard) >= total frames ($originalFrames), discarding all!")
                            melResult
                        }
                    } else {
                        melResult
                    }

                    LipsyncLogger.i(AudioSyncManager.TAG, "🎵 Batch processed: ${finalMelResult.numMels}x${finalMelResult.numFrames} (overlap-save applied)")
                    
                    val chunkProcessingStartTime = System.currentTimeMillis()
                    // Only the trimmed spectrogram is chunked, so the audio in the overlap is not
                    // turned into chunks a second time.
                    val chunks = manager.melChunkProcessor.processMelResult(finalMelResult)
                    LipsyncLogger.d("StartStreamingLowLevel", "Mel chunk processing completed in ${System.currentTimeMillis() - chunkProcessingStartTime}ms")
                    val accumulationStartTime = System.currentTimeMillis()
                    manager.streamingMelChunks.addAll(chunks)
                    LipsyncLogger.d("StartStreamingLowLevel", "Mel chunks accumulated in ${System.currentTimeMillis() - accumulationStartTime}ms")
                    
                    val durationUpdateStartTime = System.currentTimeMillis()
                    // Mel hop of 200 samples at 16 kHz
                    val rawBatchDuration = finalMelResult.numFrames * 200f / 16000f
                    manager.streamingDurationSec += rawBatchDuration
                    manager.rawAudioDurationSec = manager.streamingDurationSec
                    // audioDurationSec is derived from the raw running total by the manager's
                    // effectiveDurationSec, and the video frame count below is based on that
                    // derived value.
                    manager.audioDurationSec = manager.effectiveDurationSec(manager.streamingDurationSec)
                    // The video frame count is truncated from the running duration, so a batch's
                    // fraction of a frame carries over. For example, 1.0 s at 25 fps adds 25 frames.
                    val framesPerBatch = (manager.audioDurationSec * manager.videoFps).toInt() - manager.streamingFrameTotal
                    manager.streamingFrameTotal += framesPerBatch
                    manager.totalAudioFrames = manager.streamingFrameTotal
                    LipsyncLogger.d("StartStreamingLowLevel", "Duration and frame count updated in ${System.currentTimeMillis() - durationUpdateStartTime}ms")
                    LipsyncLogger.i(AudioSyncManager.TAG, "🎵 Batch added: +${chunks.size} mel chunks, +${framesPerBatch} frames at ${manager.audioPlaybackSpeed}x")
                    LipsyncLogger.v(AudioSyncManager.TAG, "🎵 Total streaming: ${manager.streamingMelChunks.size} chunks, ${manager.audioDurationSec}s, ${manager.totalAudioFrames} frames")

                    val frameMappingStartTime = System.currentTimeMillis()
                    // Runs after the chunk list and frame totals have been advanced for this
                    // batch, so the mapping it builds covers the new frames.
                    manager.updateStreamingFrameMapping()
                    LipsyncLogger.d("StartStreamingLowLevel", "Frame mapping updated in ${System.currentTimeMillis() - frameMappingStartTime}ms")

                    val referenceUpdateStartTime = System.currentTimeMillis()
                    // toList makes a new list, so readers of melChunks hold a snapshot that later
                    // additions to streamingMelChunks do not change.
                    manager.melChunks = manager.streamingMelChunks.toList()
                    manager.frameToChunkMap = manager.streamingFrameMap
                    LipsyncLogger.d("StartStreamingLowLevel", "Reference updates completed in ${System.currentTimeMillis() - referenceUpdateStartTime}ms")
                } else {
                    LipsyncLogger.w(AudioSyncManager.TAG, "⚠️ Failed to extract mel from chunk batch: ${extractionResult.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                LipsyncLogger.e(AudioSyncManager.TAG, "❌ Error processing chunk batch", e)
            }

            // On the last chunk the batch has already been processed above. Only the final totals
            // are logged here, and the streaming state is left for another handler to reset.
            if (isLastChunk) {
                val finalProcessingStartTime = System.currentTimeMillis()
                val finalProcessingTime = System.currentTimeMillis() - finalProcessingStartTime
                LipsyncLogger.d("StartStreamingLowLevel", "Final chunk processed in ${finalProcessingTime}ms")
                LipsyncLogger.i(AudioSyncManager.TAG, "🏁 FINAL CHUNK PROCESSED: total mel chunks: ${manager.streamingMelChunks.size}, total frames: ${manager.streamingFrameTotal}")
                LipsyncLogger.i(AudioSyncManager.TAG, "⏳ Waiting for DisplayCompleted event to reset streaming state")
                // Do NOT reset streaming state here; wait for DisplayCompleted
            } else {
                // Reset chunk buffer for next batch
                LipsyncLogger.v(AudioSyncManager.TAG, "🔄 Chunk buffer reset for next batch")
            }
        } else {
            // Buffering path: the chunk has been appended and counted, and no mel work is done
            // until the batch is full or the last chunk arrives.
            LipsyncLogger.v(AudioSyncManager.TAG, "🎵 Buffering chunk: ${manager.recoveryChunkCount}/${manager.chunkBufferSize} (waiting for full batch)")
        }

        val totalProcessingTime = System.currentTimeMillis() - processingStartTime
        LipsyncLogger.d("StartStreamingLowLevel", "Total chunk processing time: ${totalProcessingTime}ms")
        // Success here only means the chunk was accepted. Batch failures are visible only in the
        // logs.
        return Result.success(true)
    }
}
