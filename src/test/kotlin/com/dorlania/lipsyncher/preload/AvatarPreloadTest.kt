/*
 * Runs the default avatar preload coordinator over test assets and checks the frame buffer and
 * mouth tensor buffer it fills. It covers frame counts, decoded colours, tensor channel order and
 * mouth rectangles, along with a short decode and failures that leave nothing stale. Colours are
 * sampled at the frame centre and compared, with a tolerance, against the assets' YUV triples
 * converted to RGB. The last test holds the frame buffer's mutex by hand to check that
 * AvatarInitializer, waiting for another avatar's load, still loads its own avatar.
 */
package com.dorlania.lipsyncher.preload

import android.graphics.Bitmap
import android.graphics.Rect
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Looper
import app.frame.AvatarInitializer
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.preload.AvatarTestAssets.avatarYuv
import com.dorlania.lipsyncher.preload.AvatarTestAssets.mouthYuv
import com.dorlania.lipsyncher.preload.AvatarTestAssets.near
import com.dorlania.lipsyncher.preload.AvatarTestAssets.rgb
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImageShadow::class])
class AvatarPreloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Both buffers are singletons and are released after each test, so state from one preload
     * cannot reach the next.
     */
    @After
    fun releaseBuffers() {
        AvatarFrameBuffer.release()
        Wav2LipInputBuffer.release()
    }

    private fun preload() = runBlocking {
        // Each call builds a fresh coordinator; preload returns a Result, so failures can be
        // asserted rather than thrown.
        DefaultAvatarPreloadCoordinatorFactory().create(context, "ava", Wav2LipPreProcessor()).preload()
    }

    private fun assertColour(frame: Bitmap?, yuv: IntArray) {
        assertNotNull(frame)
        val expected = rgb(yuv[0], yuv[1], yuv[2])
        // Frames are solid colours, so the centre pixel stands for the whole frame.
        val actual = frame!!.getPixel(AvatarTestAssets.WIDTH / 2, AvatarTestAssets.HEIGHT / 2)
        assertTrue("expected ${Integer.toHexString(expected)} got ${Integer.toHexString(actual)}", near(expected, actual))
    }

    /**
     * Polls up to 200 × 10 ms, about 2 s, for the display frame, and gives null if it never
     * becomes ready.
     */
    private fun displayFrame(index: Int): Bitmap? {
        repeat(200) {
            AvatarFrameBuffer.getDisplayFrameIfReady(index)?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun preloadFillsBothBuffersAndServesDecodedColours() {
        AvatarTestAssets.install(context)
        val result = preload().getOrThrow()

        // Three unique frames are decoded through the direct output buffer mode.
        assertEquals(3, result.decodedFrames)
        assertEquals("direct_output_buffer", result.preloadMode)
        // Ping-pong: six looped frames, counter 4 plays unique frame 1 again.
        assertEquals(6, AvatarFrameBuffer.frameCount)
        // The runtime decode state is prepared before producer frames are awaited.
        runBlocking { AvatarFrameBuffer.initializeRuntimeDecodeState() }
        assertColour(displayFrame(0), avatarYuv[0])
        // Looped counter 2 is still the third unique frame.
        assertColour(runBlocking { AvatarFrameBuffer.awaitProducerFrame(2) }, avatarYuv[2])
        assertColour(runBlocking { AvatarFrameBuffer.awaitProducerFrame(4) }, avatarYuv[1])

        // Mouth tensors hold the mouth video's colours as B, G, R in 0..1.
        val mouth = Wav2LipInputBuffer.getMouthInputData(1)!!
        val (y, u, v) = mouthYuv[1]
        val expected = rgb(y, u, v)
        // mouth[0] is the blue byte (lowest 8 bits of the ARGB int) scaled to 0..1, and mouth[2]
        // is the red byte (bits 16 to 23).
        assertEquals((expected and 0xFF) / 255f, mouth[0], 0.001f)
        assertEquals((expected shr 16 and 0xFF) / 255f, mouth[2], 0.001f)
        // Face [1, 5, 2, 9] in a 16x8 video gives mouth (3, 3, 8, 5); an empty face gives none.
        assertEquals(Rect(3, 3, 8, 5), Wav2LipInputBuffer.getMouthCoordinates(0))
        assertNull(Wav2LipInputBuffer.getMouthCoordinates(2))
    }

    @Test
    fun decodeOneFrameShortFillsTheLastFrame() {
        AvatarTestAssets.install(context, avatarFrames = 2)
        // Only two frames are decoded for this avatar.
        assertEquals(2, preload().getOrThrow().decodedFrames)

        runBlocking { AvatarFrameBuffer.initializeRuntimeDecodeState() }
        // Counter 2 shows unique frame 1's colour, so the last decoded frame fills the slot that
        // was not decoded.
        assertColour(runBlocking { AvatarFrameBuffer.awaitProducerFrame(2) }, avatarYuv[1])
    }

    @Test
    fun failedPreloadOfALargerAvatarLeavesNoMouthTensorsToMisread() {
        // ava is preloaded first, leaving three mouth tensors in the buffer before big is tried.
        AvatarTestAssets.install(context, extra = mapOf("big.mp4" to byteArrayOf(7, 7, 7, 7)))
        preload().getOrThrow()
        context.assets.openFd("big.mp4").use { afd ->
            val source = DataSource.toDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // big reports four frames, one more than ava, so index 3 exists only under big's
            // count.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "4")
        }

        // big.json is missing, so the mouth buffer's prepare fails after taking big's four frames.
        assertTrue(runBlocking { DefaultAvatarPreloadCoordinatorFactory().create(context, "big", Wav2LipPreProcessor()).preload() }.isFailure)
        // Null at index 3 shows the failed prepare left no readable tensor in a slot only big
        // would have.
        assertNull(Wav2LipInputBuffer.getMouthInputData(3))
    }

    @Test
    fun missingFaceJsonFailsPreload() {
        AvatarTestAssets.install(context, skip = setOf("ava.json"))

        // A failed preload must leave neither buffer marked initialized.
        assertTrue(preload().isFailure)
        assertFalse(AvatarFrameBuffer.isInitialized())
        assertFalse(Wav2LipInputBuffer.isInitialized)
    }

    @Test
    fun avatarInitializerWaitingForAnotherAvatarsLoadLoadsItsOwn() {
        // The test plays a first caller that holds the lock while "ava" loads and finishes while
        // "bob" waits; bob.mp4 does not exist, so bob's own load must fail.
        assertTrue(AvatarFrameBuffer.mutex.tryLock())
        // Set before unlocking, exactly as a finished load of ava would leave the buffer.
        AvatarFrameBuffer.avatarName = "ava"
        val second = CoroutineScope(Dispatchers.Main).async { AvatarInitializer(context, "bob").initialize() }
        // Runs bob's initializer until it suspends waiting for the mutex.
        shadowOf(Looper.getMainLooper()).idle()
        AvatarFrameBuffer.ready = true
        AvatarFrameBuffer.mutex.unlock()
        // Up to 500 looper steps of 10 ms, stopping early once bob's initializer completes.
        repeat(500) { if (!second.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)) }

        // A failure shows bob tried to load its own missing video rather than accepting ava's
        // ready buffer.
        assertTrue(runBlocking { second.await() }.isFailure)
    }
}
