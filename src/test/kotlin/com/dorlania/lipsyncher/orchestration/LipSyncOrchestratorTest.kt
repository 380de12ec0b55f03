/*
 * Runs LipSyncOrchestrator against a tiny preloaded avatar under Robolectric. It checks WAV
 * playback, pause, resume, stop, streaming chunks, session filtering of messages, queue draining
 * and thread shutdown. setUp fills the avatar frame buffer and the mouth tensor buffer directly,
 * then initializes the orchestrator, starts the idle display and records every published
 * LipSyncData through an observer. Calls into the orchestrator run as main-thread coroutines via
 * onMain, while runUntil pumps the main looper in step with real time until a condition holds.
 */
package com.dorlania.lipsyncher.orchestration

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.util.Base64
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import com.dorlania.lipsyncher.process.Wav2LipPostProcessor
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.sync.LipSyncState
import com.zalvozo.pcm16
import com.zalvozo.tone
import com.zalvozo.wavBytes
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LipSyncOrchestratorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var orchestrator: LipSyncOrchestrator
    /** Every frame the orchestrator publishes, in order. */
    private val frames = mutableListOf<LipSyncData>()
    /**
     * Only frames flagged Active count as lip-sync output; idle frames are published as Inactive.
     */
    private val lipSyncFrames get() = frames.filter { it.lipSyncState == LipSyncState.Active }

    @Before
    fun setUp() {
        installAvatar(uniqueFrames = 3)
        // Any media file the shadowed player opens reports a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        orchestrator = LipSyncOrchestrator(context)
        onMain { orchestrator.initialize(LipSyncSystemConfig()).getOrThrow() }
        // observeForever delivers on the main thread, so frames arrive only while the looper is
        // pumped.
        orchestrator.currentLipSyncFrame.observeForever { frames += it }
        onMain { orchestrator.startDisplayInIdleMode().getOrThrow() }
        // Waits for the first idle frame, so every test starts with the display running.
        runUntil { frames.isNotEmpty() }
    }

    @After
    fun tearDown() = orchestrator.release()

    @Test
    fun startLipSyncShowsLipSyncFramesInOrderAndEnds() {
        onMain { orchestrator.prepareAudio("speech.wav").getOrThrow() }
        onMain { orchestrator.startLipSync().getOrThrow() }
        assertEquals(true, orchestrator.isLipSyncRunning.value)

        // Allows up to 20 s for the 1 s WAV to play through and lip sync to stop by itself.
        assertTrue(runUntil(20_000) { orchestrator.isLipSyncRunning.value == false })
        val shown = lipSyncFrames.map { it.frameIndex }
        assertTrue("lip-sync frames shown: $shown", shown.size >= 5)
        // A sorted, duplicate-free list equal to the original means no frame was shown twice or
        // out of order.
        assertEquals(shown.sorted().distinct(), shown)
        assertEquals(0, shown.first())
    }

    @Test
    fun pauseHoldsTheFrameAndAudioAndResumeContinues() {
        onMain { orchestrator.prepareAudio("speech.wav").getOrThrow() }
        onMain { orchestrator.startLipSync().getOrThrow() }
        // A pause only proves something if frames are flowing and the audio player is actually
        // playing.
        runUntil { lipSyncFrames.size >= 3 && orchestrator.audioPlayer!!.isPlaying }

        onMain { orchestrator.pauseLipSync().getOrThrow() }
        // Delivers anything posted before the pause took effect, so held counts every frame
        // published up to the pause.
        looper.idle()
        val held = frames.size
        // No new frame in 500 ms shows the display is held.
        runFor(500)
        assertEquals(held, frames.size)
        assertFalse(orchestrator.audioPlayer!!.isPlaying)

        onMain { orchestrator.resumeLipSync().getOrThrow() }
        // Resumption is shown by more than two new Active frames, with the newest one Active.
        assertTrue(runUntil { lipSyncFrames.size > held + 2 && frames.last().lipSyncState == LipSyncState.Active })
        assertTrue(orchestrator.audioPlayer!!.isPlaying)
    }

    @Test
    fun stopReturnsToIdleFrames() {
        onMain { orchestrator.prepareAudio("speech.wav").getOrThrow() }
        onMain { orchestrator.startLipSync().getOrThrow() }
        runUntil { lipSyncFrames.size >= 3 }

        onMain { orchestrator.stopLipSync().getOrThrow() }
        // The running flag is already false when stopLipSync returns.
        assertEquals(false, orchestrator.isLipSyncRunning.value)
        // After clearing, the checks see only post-stop frames: more than five in 500 ms, all
        // Inactive, so the idle display is running.
        frames.clear()
        runFor(500)
        assertTrue(frames.size > 5)
        assertTrue(frames.all { it.lipSyncState == LipSyncState.Inactive })
        assertFalse(orchestrator.audioPlayer!!.isPlaying)
    }

    @Test
    fun streamingChunksStartPlaybackByThemselvesAndTheLastChunkEndsIt() {
        onMain { orchestrator.prepareAudioFromStreamingPCM16(24000, 1, 2, 200).getOrThrow() }
        assertTrue(orchestrator.isStreamingMode())
        // Each chunk is 0.25 s of mono 16-bit samples at 24000 Hz.
        val chunk = Base64.encodeToString(pcm16(tone(200.0, 0.25, 24000)), Base64.NO_WRAP)
        val running = mutableListOf<Boolean>()
        // LiveData hands a new observer its current value first, so false, true, false means one
        // start and one stop.
        orchestrator.isLipSyncRunning.observeForever { running += it }

        // Three non-last chunks start playback on their own, with no startLipSync call.
        repeat(3) { onMain { orchestrator.enqueueStreamingChunk(chunk, false).getOrThrow() } }
        assertTrue(runUntil(20_000) { orchestrator.isLipSyncRunning.value == true })
        onMain { orchestrator.enqueueStreamingChunk(chunk, true).getOrThrow() }

        assertTrue(runUntil(20_000) { orchestrator.isLipSyncRunning.value == false })
        assertEquals(listOf(false, true, false), running)
        assertTrue(orchestrator.isLastChunkReceived())
        // Once the last chunk has played out, the orchestrator leaves streaming mode but still
        // reports that the last chunk arrived.
        assertFalse(orchestrator.isStreamingMode())
    }

    @Test
    fun messagesOfAnOldSessionAreDropped() {
        onMain { orchestrator.prepareAudio("speech.wav").getOrThrow() }
        onMain { orchestrator.startLipSync().getOrThrow() }

        // A DisplayCompleted tagged with another session id is ignored; 200 ms later lip sync is
        // still running.
        onMain { orchestrator.sendMessage(LipSyncMessage.DisplayCompleted("old-session")).getOrThrow() }
        runFor(200)
        assertEquals(true, orchestrator.isLipSyncRunning.value)

        val ended = orchestrator.sessionId
        // The same message carrying the current sessionId ends the run.
        onMain { orchestrator.sendMessage(LipSyncMessage.DisplayCompleted(ended)).getOrThrow() }
        assertTrue(runUntil { orchestrator.isLipSyncRunning.value == false })

        // A frame of the ended run must not reach the display restarted by the cleanup.
        onMain { orchestrator.sendMessage(LipSyncMessage.FrameProduced(LipSyncData(0, null, 0L), 0L, ended)).getOrThrow() }
        runFor(200)
        // The fill ratio stays at 0, so the stale frame never entered the queue.
        assertEquals(0f, orchestrator.queueFillRatio.value)
    }

    @Test
    fun everyFrameOfEachSessionIsShown() {
        // Every message below uses the current session id, so none of them is filtered out.
        val session = orchestrator.sessionId
        suspend fun send(message: LipSyncMessage) = orchestrator.sendMessage(message).getOrThrow()
        suspend fun sendSession(frames: Int) {
            // A session is a PlaybackStartFrame at 0, then frames numbered from 0 with timestamps
            // 33 ms apart.
            send(LipSyncMessage.PlaybackStartFrame(0, session))
            repeat(frames) {
                send(LipSyncMessage.FrameProduced(LipSyncData(it, null, it * 33L, lipSyncState = LipSyncState.Active), 0L, session))
            }
        }
        // More frames than the queue holds arrive while the display timer is stopped.
        val first = LipSyncConfigManager.frameQueueCapacity + 5
        // With the display timer stopped by idleStop, nothing drains, so all first frames stay
        // queued.
        onMain { orchestrator.idleStop(); sendSession(first); send(LipSyncMessage.ProductionCompleted(session)) }
        // A ratio above 1, such as (capacity + 5) / capacity, shows that frames beyond the
        // capacity were kept rather than dropped.
        assertTrue(runUntil { orchestrator.queueFillRatio.value == first.toFloat() / LipSyncConfigManager.frameQueueCapacity })
        onMain { orchestrator.idleResume() }
        // After idleResume, every queued frame must be shown, including those beyond the capacity.
        assertTrue(runUntil { lipSyncFrames.size == first })
        // A session drained before its completion arrives, then one ended by StopProduction.
        onMain { sendSession(3) }
        assertTrue(runUntil { lipSyncFrames.size == first + 3 })
        // A completion that arrives late, just before a new session starts, must not cut off the
        // new session's three frames.
        onMain { send(LipSyncMessage.ProductionCompleted(session)); sendSession(3) }
        assertTrue(runUntil { lipSyncFrames.size == first + 6 })
        // Likewise, a StopProduction sent before the next session must still let all three of its
        // frames be shown.
        onMain { send(LipSyncMessage.StopProduction(session)); sendSession(3) }
        assertTrue(runUntil { lipSyncFrames.size == first + 9 })
        // Expected order: 0 through first − 1, then 0, 1, 2 three times.
        assertEquals(List(first) { it } + List(3) { listOf(0, 1, 2) }.flatten(), lipSyncFrames.map { it.frameIndex })
    }

    @Test
    fun releaseEndsTheJobThreads() {
        // Counting only FrameThreads that appear during this test keeps live threads from earlier
        // tests out of the check.
        fun frameThreads() = Thread.getAllStackTraces().keys.filter { it.name == "FrameThread" && it.isAlive }
        val before = frameThreads()
        onMain { orchestrator.prepareAudio("speech.wav").getOrThrow() }
        onMain { orchestrator.startLipSync().getOrThrow() }
        assertTrue(runUntil(20_000) { orchestrator.isLipSyncRunning.value == false })
        val started = frameThreads() - before.toSet()
        assertTrue(started.isNotEmpty())

        orchestrator.release()
        // Each thread gets up to 2 s to end after release; all of them must have finished.
        started.forEach { it.join(2_000) }
        assertTrue(started.none { it.isAlive })
    }

    /** Runs [block] in a main-thread coroutine, running the main looper until it returns. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Holding a Result lets getOrThrow rethrow the block's exception on the test thread.
        var result: Result<T>? = null
        // Under Robolectric, Dispatchers.Main runs on the main looper, so the coroutine only
        // advances while runUntil pumps it.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        check(runUntil(20_000) { result != null }) { "timed out" }
        return result!!.getOrThrow()
    }

    /** Runs the main looper, its clock following real time, until [condition] holds. */
    private fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // Each step advances the looper clock by 10 ms and sleeps 10 ms of real time; on timeout
        // it returns false instead of throwing.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return true
    }

    private fun runFor(ms: Long) {
        // A condition that never holds makes this a fixed-length looper run.
        runUntil(ms) { false }
    }

    /**
     * A 3-frame 16x8 avatar "ava" (solid colours), its face json, a model file and a 1 s WAV,
     * preloaded the way the preload coordinator fills the buffers.
     */
    private fun installAvatar(uniqueFrames: Int) {
        // The video and model assets are raw byte arrays; the video's size and frame count come
        // from the shadow metadata registered below.
        AvatarTestAssets.installAssets(context, mapOf(
            "ava.mp4" to ByteArray(64),
            "ava_mouth.mp4" to ByteArray(64),
            "ava.json" to List(uniqueFrames) { "[1,5,2,9]" }.joinToString(",", "[", "]").toByteArray(),
            "models/ava.tflite" to ByteArray(64) { 1 },
            "speech.wav" to wavBytes(tone(220.0, 1.0, 16000), 16000),
        ))

        // Keys each asset descriptor's data source by its offset, so metadata registered for
        // ava.mp4 here is found again when the buffer opens the same asset.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        context.assets.openFd("ava.mp4").use { fd ->
            val source = DataSource.toDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            // Registers a 16 × 8 video with uniqueFrames frames.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "$uniqueFrames")
        }
        onMain {
            // Metadata first, then an external fill of JPEG frames that is committed, followed by
            // the same begin, write, commit sequence for the mouth tensors.
            AvatarFrameBuffer.prepareMetadata(context, "ava").getOrThrow()
            AvatarFrameBuffer.beginExternalFill()
            repeat(uniqueFrames) { i ->
                val bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
                // Frame i is coloured rgb(60 i, 100, 200), so the three frames differ in red: 0,
                // 60 and 120.
                bitmap.eraseColor(Color.rgb(60 * i, 100, 200))
                val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                AvatarFrameBuffer.writeExternalFrame(i, jpeg.toByteArray())
            }
            AvatarFrameBuffer.commitExternalFill()
            Wav2LipInputBuffer.initialize(context, "ava", Wav2LipPreProcessor()).getOrThrow()
            Wav2LipInputBuffer.beginExternalFill()
            // Each mouth tensor has 48 × 48 × 3 = 6912 floats, all 0.5.
            repeat(uniqueFrames) { Wav2LipInputBuffer.writeExternalTensor(it, FloatArray(48 * 48 * 3) { 0.5f }) }
            Wav2LipInputBuffer.commitExternalFill()
            // The model manager is set up last, once both buffers are filled.
            Wav2LipHDManager.initialize(context, "ava", Wav2LipPreProcessor(), Wav2LipPostProcessor()).getOrThrow()
        }
    }
}
