/*
 * Checks that mouth compositing changes only the pixels inside frame 0's mouth rectangle, using
 * the placeholder avatar and media shadows from AvatarTestAssets and the JPEG shadow. The first
 * test preloads the avatar, initializes the model manager and runs one inference. It then
 * composites the same frame twice, first natively and then with hardware acceleration off, and
 * compares every pixel. The second test checks that initialization fails when the model asset is
 * left out. The buffers and manager are process-wide, so each test releases them afterwards.
 */
package com.dorlania.lipsyncher.process

import android.content.Context
import android.graphics.Bitmap
import com.dorlania.imageprocessor.NativeImageProcessor
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.dorlania.lipsyncher.preload.DefaultAvatarPreloadCoordinatorFactory
import com.dorlania.lipsyncher.preload.JpegYuvImageShadow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImageShadow::class])
class MouthCompositingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        // The first test turns hardware acceleration off, so it is switched back on here for the
        // next test.
        LipSyncConfigManager.setHardwareAcceleration(true)
        Wav2LipHDManager.release()
        AvatarFrameBuffer.release()
        Wav2LipInputBuffer.release()
    }

    /**
     * Copies the bitmap row by row, so index i is pixel (i % width, i / width), which the loop in
     * the first test relies on.
     */
    private fun pixels(bitmap: Bitmap) =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    /**
     * Both compositor runs use frame 0's mouth coordinates with sharpening off (None, 0f), so they
     * differ only in the compositor used.
     */
    private fun composite(output: FloatArray, frame: Bitmap) =
        OptimizedImageProcessor().processEnhancerToCompositeBitmapWithSharpening(
            output, frame, Wav2LipInputBuffer.getMouthCoordinates(0)!!, OptimizedImageProcessor.SharpeningMode.None, 0f,
        )

    @Test
    fun inferenceOutputReplacesTheMouthRectangleOnlyInBothCompositors() = runBlocking {
        AvatarTestAssets.install(context)
        // Preload runs first; frame 0's mouth input and coordinates are read from the buffers only
        // after it has finished.
        DefaultAvatarPreloadCoordinatorFactory().create(context, "ava", Wav2LipPreProcessor()).preload().getOrThrow()
        AvatarFrameBuffer.initializeRuntimeDecodeState()
        assertTrue(Wav2LipHDManager.initialize(context, "ava", Wav2LipPreProcessor(), Wav2LipPostProcessor()).isSuccess)
        val output = Wav2LipHDManager.runInferenceWithPreprocessedDataRaw(
            FloatArray(1280), Wav2LipInputBuffer.getMouthInputData(0)!!,
        ).getOrThrow()
        val frame = AvatarFrameBuffer.awaitProducerFrame(0)!!
        // Taken before compositing, so the later check can prove that neither compositor wrote
        // into the source frame.
        val before = pixels(frame)

        assertTrue(NativeImageProcessor().initialize())
        val native = pixels(composite(output, frame))
        // With acceleration off, the second composite of the same frame and output takes the
        // Kotlin path.
        LipSyncConfigManager.setHardwareAcceleration(false)
        val kotlin = pixels(composite(output, frame))

        assertArrayEquals(before, pixels(frame))
        val mouth = Wav2LipInputBuffer.getMouthCoordinates(0)!!
        for (i in before.indices) {
            // For a width of 16, index 37 is x 5, y 2.
            val inside = mouth.contains(i % frame.width, i / frame.width)
            if (inside) assertNotEquals(before[i], native[i]) else assertTrue(before[i] == native[i])
            // Both compositors must agree within 1 per channel, which allows for rounding
            // differences between them.
            assertTrue("pixel $i", AvatarTestAssets.near(native[i], kotlin[i], tolerance = 1))
        }
    }

    @Test
    fun missingModelFailsModelInitialization() = runBlocking {
        // Everything but the model file is installed, so initialization fails at the model and
        // leaves the manager uninitialized.
        AvatarTestAssets.install(context, skip = setOf("models/ava.tflite"))

        assertTrue(Wav2LipHDManager.initialize(context, "ava", Wav2LipPreProcessor(), Wav2LipPostProcessor()).isFailure)
        assertFalse(Wav2LipHDManager.isInitialized())
    }
}
