/*
 * Drives the shared LipSyncAPI singleton end to end under Robolectric, collecting every state,
 * error, fps and info callback into lists and reading the bitmap shown in the ImageView. Tests
 * install avatar assets, run initialize, loadAudio and stop on an IO coroutine through io, and
 * call play, pause, idleStop and idleResume directly. They then pump the main looper with runUntil
 * until the expected state or frame appears. Because the API is shared across tests, tearDown
 * releases its orchestrator, clears the loaded avatar path and releases both singleton buffers, so
 * each test starts from nothing.
 */
package com.dorlania.lipsyncher

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.AUDIO_LOADED
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.BENCHMARKING
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.ERROR
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.INITIALIZING
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.PAUSED
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.PLAYING
import com.dorlania.lipsyncher.LipSyncAPI.LipSyncState.READY
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.dorlania.lipsyncher.preload.JpegYuvImageShadow
import com.zalvozo.tone
import com.zalvozo.wavBytes
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImageShadow::class])
class LipSyncAPITest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A process-wide instance, so the callbacks set in setUp replace those of any earlier test.
     */
    private val api = LipSyncAPI.shared
    private val imageView = ImageView(context)
    private val states = mutableListOf<LipSyncAPI.LipSyncState>()
    private val errors = mutableListOf<String>()
    private val fps = mutableListOf<Float>()
    private val infos = mutableListOf<String>()
    /**
     * The avatar's YUV triples are converted to RGB once; shown pixels are matched against these
     * with the tolerance of near.
     */
    private val avatarColours = AvatarTestAssets.avatarYuv.map { (y, u, v) -> AvatarTestAssets.rgb(y, u, v) }

    @Before
    fun setUp() {
        // Every media file the shadowed player opens reports a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        api.onStateChanged = { states += it }
        api.onError = { errors += it }
        api.onFpsChanged = { fps += it }
        api.onInfoUpdate = { infos += it }
        api.setImageView(imageView)
    }

    @After
    fun tearDown() {
        // The orchestrator is released before its reference is dropped, so its threads and player
        // do not outlive the test.
        api.orchestrator?.release()
        api.orchestrator = null
        api.loadedAvatarPath = ""
        AvatarFrameBuffer.release()
        Wav2LipInputBuffer.release()
    }

    @Test
    fun initializeGoesThroughBenchmarkToReadyAndShowsTheIdleFrames() {
        initialize()
        // These three states come from initialize; later tests skip them with states.drop(3).
        assertEquals(listOf(INITIALIZING, BENCHMARKING, READY), states)
        assertTrue(infos.toString(), infos.any { it.startsWith("Benchmark completed: Target FPS set to") })
        val seen = mutableSetOf<Int>()
        // Idle animation is proven by at least two distinct colours at a corner pixel outside the
        // face, sampled while the looper runs.
        runUntil { shown()?.let { seen += outside(it) }; seen.size >= 2 }
        assertTrue("idle colours $seen", seen.size >= 2 && seen.all(::isAvatarColour))
    }

    @Test
    fun aMissingAvatarVideoEndsInErrorWithOnError() {
        AvatarTestAssets.install(context, skip = setOf("ava.mp4"))
        // With ava.mp4 skipped, initialize returns a failure; the error callback may come later
        // than the result, so the test waits for it.
        assertTrue(io { api.initialize(context, false, 10, "ava") }.isFailure)
        runUntil { errors.isNotEmpty() }
        assertEquals(listOf(INITIALIZING, ERROR), states)
        assertTrue(errors.single(), errors.single().startsWith("Failed to initialize required buffers"))
    }

    @Test
    fun loadAudioThenPlayShowsLipSyncFramesReportsFpsAndReturnsToReady() {
        initialize()
        assertTrue(io { api.loadAudio("speech.wav") }.isSuccess)
        assertTrue(api.play().isSuccess)
        var mouthShown = false
        // Polls until the state is READY again, noting whether any shown frame had a non-avatar
        // colour at the mouth pixel, which is the sign of a composited mouth.
        assertTrue(runUntil(20_000) { shown()?.let { mouthShown = mouthShown || !isAvatarColour(mouth(it)) }; states.last() == READY })
        // drop(3) removes INITIALIZING, BENCHMARKING and READY, leaving only the states that
        // playback adds.
        assertEquals(listOf(AUDIO_LOADED, PLAYING, READY), states.drop(3))
        assertTrue("a composited mouth was shown", mouthShown)
        assertTrue("fps $fps", fps.isNotEmpty() && fps.all { it > 0f })
    }

    @Test
    fun pauseHoldsTheFrameAndPlayingAgainResumesToTheEnd() {
        startPlaying()
        assertTrue(api.pause().isSuccess)
        assertTrue(runUntil { states.last() == PAUSED })
        val held = shown()
        // Reference identity checks that after 300 ms the view still holds the same Bitmap object,
        // not merely an equal one.
        runFor(300)
        assertTrue(held === shown())

        assertTrue(api.play().isSuccess)
        assertTrue(runUntil(20_000) { states.last() == READY })
        // drop(4) skips the three initialize states and the AUDIO_LOADED from loadAudio.
        assertEquals(listOf(PLAYING, PAUSED, PLAYING, READY), states.drop(4))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun stopReturnsToReadyAndTheIdleFrames() {
        startPlaying()
        assertTrue(io { api.stop() }.isSuccess)
        assertEquals(READY, states.last())
        // After stop, the frozen flag must be cleared and the orchestrator must report lip sync as
        // not running.
        assertTrue(!api.stateFrozen.get() && api.orchestrator!!.isLipSyncRunning.value == false)
        val seen = mutableSetOf<Int>()
        runUntil { shown()?.let { seen += outside(it) }; seen.size >= 2 }
        assertTrue("idle colours $seen", seen.all(::isAvatarColour))
    }

    @Test
    fun idleStopHoldsTheIdleFrameAndIdleResumeAnimatesAgain() {
        initialize()
        api.idleStop()
        // idleStop adds one state to the three from initialize; the test waits for it without
        // checking which state it is.
        assertTrue(runUntil { states.size == 4 })
        // Lets the display settle on the held frame before it is sampled.
        runFor(100)
        val held = shown()
        runFor(300)
        assertTrue(held === shown())

        api.idleResume()
        assertTrue(runUntil { shown() !== held })
        assertEquals(READY, states.last())
    }

    private fun initialize() {
        AvatarTestAssets.install(context, extra = mapOf(
            "ava.json" to AvatarTestAssets.FULL_FACE_JSON.toByteArray(),
            "speech.wav" to wavBytes(tone(220.0, 1.0, 16000), 16000)
        ))
        assertTrue(io { api.initialize(context, false, 10, "ava") }.isSuccess)
        // Returns only after the first frame is drawn, so every test starts with a bitmap in the
        // view.
        runUntil { shown() != null }
    }

    private fun startPlaying() {
        initialize()
        assertTrue(io { api.loadAudio("speech.wav") }.isSuccess)
        assertTrue(api.play().isSuccess)
        // Returns only once the mouth pixel leaves the avatar palette, so pause and stop act
        // during real lip-sync output.
        assertTrue(runUntil { shown()?.let { !isAvatarColour(mouth(it)) } == true })
    }

    private fun shown(): Bitmap? = (imageView.drawable as? BitmapDrawable)?.bitmap

    /** A pixel outside the face. */
    private fun outside(bitmap: Bitmap) = bitmap.getPixel(AvatarTestAssets.WIDTH - 2, AvatarTestAssets.HEIGHT - 2)

    /** A pixel inside the face json's mouth area. */
    private fun mouth(bitmap: Bitmap) = bitmap.getPixel(5, 4)

    /**
     * Tolerant match against any of the avatar colours, since JPEG round trips shift values
     * slightly.
     */
    private fun isAvatarColour(pixel: Int) = avatarColours.any { AvatarTestAssets.near(it, pixel) }

    /** Runs [block] on an IO thread, as the module's wrapper does, while the main looper runs. */
    private fun <T> io(block: suspend () -> T): T {
        // The block runs on IO while this thread keeps pumping the main looper, so any work the
        // block hands to the main thread can run meanwhile.
        val deferred = CoroutineScope(Dispatchers.IO).async { block() }
        check(runUntil(20_000) { deferred.isCompleted }) { "timed out" }
        // One last idle delivers callbacks posted just before the coroutine finished.
        shadowOf(Looper.getMainLooper()).idle()
        // The coroutine is already complete, so await returns at once with its value or rethrows
        // its exception.
        return runBlocking { deferred.await() }
    }

    /** Runs the main looper, its clock following real time, until [condition] holds. */
    private fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // Each step advances the Robolectric clock by 10 ms and sleeps 10 ms of real time, keeping
        // both clocks roughly aligned for code timed by either; on timeout it returns false rather
        // than throwing, leaving the caller to assert.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return true
    }

    private fun runFor(ms: Long) {
        // A condition that never holds turns runUntil into a looper run of a fixed ms
        // milliseconds.
        runUntil(ms) { false }
    }
}
