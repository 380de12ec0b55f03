/*
 * Checks that a streaming AudioPlayer, fed one base64 PCM16 chunk and then stopped, leaves a
 * single cache file whose name starts with stream_, holding a WAV whose header sizes match the
 * streamed bytes, with no error reported.
 */
package com.dorlania.lipsyncher.audio

import android.util.Base64
import com.zalvozo.pcm16
import com.zalvozo.tone
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    @Test
    fun streamingStopLeavesAValidWavOfTheStream() {
        val context = RuntimeEnvironment.getApplication()
        val errors = mutableListOf<Exception>()
        val player = AudioPlayer(context)
        player.callback = object : AudioPlayer.AudioPlayerCallback {
            override fun onPrepared() {}
            override fun onCompletion() {}
            override fun onError(error: Exception) { errors += error }
            override fun onProgressUpdate(currentMs: Long, durationMs: Long) {}
        }
        player.setIsStreaming(true)
        // Without a silence pad the file holds exactly the enqueued samples, which the size checks
        // below rely on.
        player.prepareStreaming(silencePad = false)
        // 0.1 s at 24000 Hz is 2400 samples, or 4800 bytes of 16-bit PCM.
        val pcm = pcm16(tone(300.0, 0.1, 24000))
        player.enqueueBase64PCM16Chunk(Base64.encodeToString(pcm, Base64.NO_WRAP))

        val stopped = CountDownLatch(1)
        // stop completes asynchronously; the latch waits up to 5 s for its callback before the
        // file is read.
        player.stop { stopped.countDown() }
        assertTrue(stopped.await(5, TimeUnit.SECONDS))

        val wav = context.cacheDir.listFiles { f -> f.name.startsWith("stream_") }!!.single().readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals("data", String(wav, 36, 4))
        // In the 44-byte header, the RIFF size at offset 4 is 36 plus the data bytes (4836 here),
        // and the data size at offset 40 is the data bytes alone.
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals(pcm.size, header.getInt(40))
        assertEquals(44 + pcm.size, wav.size)
        assertEquals(emptyList<Exception>(), errors)
        player.release()
    }
}
