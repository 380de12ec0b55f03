/*
 * Exercises AudioSyncManager's three ways of preparing audio: a WAV asset, a whole base64 PCM16
 * buffer and streamed base64 chunks. Each test checks the resulting duration, along with the frame
 * count and per-frame model input windows, or the number of streamed mel chunks.
 */
package com.dorlania.lipsyncher.audio

import android.util.Base64
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.zalvozo.pcm16
import com.zalvozo.tone
import com.zalvozo.wavBytes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioSyncManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun prepareAudioSyncMapsEveryFrameOfTheWavAsset() = runBlocking {
        AvatarTestAssets.installAssets(context, mapOf("speech.wav" to wavBytes(tone(220.0, 2.0, 16000), 16000)))
        val manager = AudioSyncManager(context)

        assertTrue(manager.prepareAudioSync("speech.wav", 10).getOrThrow())

        assertEquals(2.0f, manager.audioDurationSec, 1e-3f)
        // The frame count is the duration times the configured target fps, truncated.
        assertEquals((2.0f * LipSyncConfigManager.targetFps).toInt(), manager.totalAudioFrames)
        assertTrue(manager.isReady)
        // Each frame's model input is 1280 floats; the last frame has one, and the index one past
        // the end gives null.
        assertEquals(1280, manager.getModelInputForFrame(0)!!.size)
        assertNotNull(manager.getModelInputForFrame(manager.totalAudioFrames - 1))
        assertNull(manager.getModelInputForFrame(manager.totalAudioFrames))
    }

    @Test
    fun sameBase64ReadAsStereoIsNotServedFromTheMonoCache() = runBlocking {
        val manager = AudioSyncManager(context)
        val base64 = Base64.encodeToString(pcm16(tone(200.0, 1.0, 16000)), Base64.NO_WRAP)

        // 16000 bytes-per-sample-2 mono samples at 16000 Hz make 1 s, which is the duration
        // checked next.
        manager.prepareAudioSyncFromBase64PCM16(base64, 16000, 1, 2, 10).getOrThrow()
        assertEquals(1.0f, manager.audioDurationSec, 1e-3f)
        // The same bytes as two channels hold half as many sample frames.
        manager.prepareAudioSyncFromBase64PCM16(base64, 16000, 2, 2, 10).getOrThrow()
        assertEquals(0.5f, manager.audioDurationSec, 1e-3f)
    }

    @Test
    fun streamingBatchesSurvivePaddedChunksAndKeepTheOverlap() = runBlocking {
        val manager = AudioSyncManager(context)
        manager.prepareAudioSyncFromStreamingPCM16(videoBufferFrameCount = 10).getOrThrow()
        // 2401 samples = 4802 bytes, not a multiple of 3, so the chunk's base64 is padded.
        val chunk = Base64.encodeToString(pcm16(tone(200.0, 1.0, 24000).copyOf(2401)), Base64.NO_WRAP)
        // Guards the premise: the chunk really does end in base64 padding.
        assertTrue(chunk.endsWith("="))

        // 25 mel frames fill six chunks of 4 with one frame left over, which is not yet emitted.
        repeat(3) { manager.enqueueStreamingChunk(chunk).getOrThrow() }
        // 7203 samples at 24 kHz = 4802 at 16 kHz = 25 mel frames = 6 chunks of 4.
        assertEquals(6, manager.streamingMelChunks.size)

        manager.enqueueStreamingChunk(chunk, isLastChunk = true).getOrThrow()
        // The 25 ms overlap (600 samples at 24 kHz) is prepended: 3001 samples = 2000 at 16 kHz
        // = 11 frames, of which the 2 overlap frames are dropped: 9 frames, 2 chunks.
        assertEquals(8, manager.streamingMelChunks.size)
        // The duration counts 25 + 9 = 34 mel frames at 200 samples each at 16 kHz: 34 × 200 /
        // 16000 = 0.425 s.
        assertEquals((25 + 9) * 200f / 16000f, manager.audioDurationSec, 1e-5f)
    }
}
