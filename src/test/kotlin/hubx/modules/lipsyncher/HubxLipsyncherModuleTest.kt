package hubx.modules.lipsyncher

import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.util.Base64
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.dorlania.lipsyncher.preload.JpegYuvImageShadow
import com.dorlania.lipsyncher.util.PipelineBenchmark
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** Each job through the module, called by name as the example (and JS) calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImageShadow::class])
class HubxLipsyncherModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host by lazy { ExpoHost(app) }

    /** PCM16 of a tone, [frames] frames of [channels] channels. */
    private fun pcm(frames: Int, channels: Int = 1) = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until frames) repeat(channels) { putShort((8000 * sin(i * 0.05)).toInt().toShort()) }
    }.array()

    private fun wav(frames: Int, rate: Int = 24000): File = File(app.cacheDir, "tone$rate.wav").apply {
        val data = pcm(frames)
        writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2)
            .putShort(16).put("data".toByteArray()).putInt(data.size).array() + data)
    }

    @Test
    fun `the host registers the module's name, functions, events and view`() {
        val definition = host.module.definitionData
        assertEquals("HubxLipsyncher", definition.name)
        assertEquals(
            setOf("getState", "initialize", "loadAudio", "play", "pause", "stop", "initializeStreaming",
                "initializeStreamingConfigured", "idleStop", "idleResume", "feedChunk", "getPerformanceInfo", "cleanup",
                "startPCMRecording", "stopPCMRecording", "cancelPCMRecording", "isPCMRecording"),
            definition.functions.keys + definition.asyncFunctions.keys
        )
        assertTrue("onClosedCaptionUpdate" in definition.events)
        assertSame(host.createView().imageView, LipSyncAPI.shared.getImageView())
    }

    /**
     * One initialize per test JVM: the API, the orchestrator and their LiveData are process-wide, so
     * every job that needs the avatar runs here, in the order the example drives them.
     */
    @Test
    fun `every job after initialize, through the module`() {
        // The shared API was released before (a destroyed screen): initialize brings it back.
        LipSyncAPI.shared.release()
        AvatarTestAssets.install(app)
        val view = host.createView()
        val wav = wav(7200)
        DeviceAudio.install(wav)

        // initialize: the avatar is idleVideoPath's base name, the warm-up count goes to the benchmark.
        assertTrue(host.callAsync("initialize", false, 2.0, "videos/ava.mp4").resolved)
        assertEquals(2, PipelineBenchmark.benchmarkWarmupRunCount)
        assertEquals(mapOf("type" to "ready", "state" to "READY"), host.call("getState"))
        assertTrue(host.runUntil(5000) { view.imageView.drawable != null })

        // loadAudio and play back to READY; a missing asset rejects; pause, play again and stop.
        assertEquals("AUDIO_LOAD_FAILED", host.callAsync("loadAudio", "missing.wav").code)
        assertTrue(host.callAsync("loadAudio", "file://${wav.path}").resolved)
        assertTrue(host.callAsync("play").resolved)
        assertTrue(host.runUntil(20_000) { host.hasEvent("onQueueFillRatioChanged") && host.lastState() == "READY" })
        assertTrue(host.callAsync("play").resolved)
        assertTrue(host.callAsync("pause").resolved)
        assertTrue(host.hasEvent("onStateChanged", mapOf("type" to "paused", "state" to "PAUSED")))
        assertTrue(host.callAsync("play").resolved)
        assertTrue(host.callAsync("stop").resolved)

        // feedChunk rejects before streaming; chunk files stream after initializeStreamingConfigured.
        val chunks = (1..3).map { File(app.cacheDir, "chunk$it.pcm").apply { writeBytes(pcm(4800)) } }
        assertEquals("FEED_CHUNK_FAILED", host.callAsync("feedChunk", chunks[0].path, true).code)
        assertTrue(host.callAsync("initializeStreamingConfigured", 25.0, 4.0, 10.0, 2.0).resolved)
        assertEquals(4, LipSyncConfigManager.preloadThreshold)
        assertEquals(2, LipSyncConfigManager.chunkBufferSize)
        chunks.forEachIndexed { i, chunk -> assertTrue(host.callAsync("feedChunk", chunk.path, i < 2).resolved) }
        assertEquals("PLAYING", host.lastState())
        assertTrue(host.runUntil(20_000) { host.lastState() == "READY" })

        // A PCM recording is fed as the last chunk and announced; cancel stops recording.
        assertTrue(host.callAsync("initializeStreaming").resolved)
        assertTrue(host.callAsync("startPCMRecording").resolved)
        assertEquals(true, host.call("isPCMRecording"))
        host.runUntil(300) { false }
        assertTrue(host.callAsync("stopPCMRecording").resolved)
        assertTrue(host.hasEvent("onClosedCaptionUpdate", mapOf("generationState" to "complete")))
        assertTrue(host.runUntil(20_000) { host.lastState() == "READY" })
        assertTrue(host.callAsync("startPCMRecording").resolved)
        host.call("cancelPCMRecording")
        assertEquals(false, host.call("isPCMRecording"))

        // Idle control, the display queue's sizes, cleanup.
        // Called back to back, the resume still restarts the animation once the stop is done.
        host.call("idleStop")
        host.call("idleResume")
        host.runUntil(500) { false }
        val held = (view.imageView.drawable as BitmapDrawable).bitmap
        assertTrue(host.runUntil(2000) { (view.imageView.drawable as BitmapDrawable).bitmap !== held })
        assertEquals(LipSyncConfigManager.frameQueueCapacity, (host.call("getPerformanceInfo") as Map<*, *>)["bufferSizeMax"])
        assertTrue(host.callAsync("cleanup").resolved)
        assertEquals("IDLE", (host.call("getState") as Map<*, *>)["state"])

        // A reset and a cleanup before the main thread runs: the state is the last one set.
        LipSyncAPI.shared.reset()
        runBlocking { LipSyncAPI.shared.cleanup() }
        host.runUntil(100) { false }
        assertEquals("IDLE", (host.call("getState") as Map<*, *>)["state"])
    }

    @Test
    fun `feedChunk of an empty chunk and stopPCMRecording with no recording reject`() {
        val empty = File(app.cacheDir, "empty.pcm").apply { writeBytes(ByteArray(0)) }
        assertEquals("EMPTY_CHUNK", host.callAsync("feedChunk", empty.path, false).code)
        assertEquals("STOP_PCM_ERROR", host.callAsync("stopPCMRecording").code)
    }

    @Test
    fun `chunk files come to 24 kHz mono - a 16 kHz WAV and a 48 kHz stereo m4a`() = runBlocking {
        fun samples(base64: String) = Base64.decode(base64, Base64.NO_WRAP).size / 2
        assertEquals(2400, samples(readChunkFileAsBase64PCM16(wav(1600, rate = 16000).path)))
        // A streamed WAV's data size of 0xFFFFFFFF: the data runs to the end of the file.
        val streamed = wav(2400).apply { writeBytes(readBytes().also { ByteBuffer.wrap(it).putInt(40, -1) }) }
        assertEquals(2400, samples(readChunkFileAsBase64PCM16(streamed.path)))

        // The device's AAC decoder: the track's samples come out as they go in (PCM16).
        val m4a = File(app.cacheDir, "reply.m4a").apply { writeBytes(ByteArray(1)) }
        val stereo = pcm(4800, channels = 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), stereo)
        val mono = Base64.decode(readChunkFileAsBase64PCM16(m4a.path), Base64.NO_WRAP)
        assertEquals(2400, mono.size / 2)
        val expected = ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN).getShort(16 * 2)
        assertEquals(expected, ByteBuffer.wrap(mono).order(ByteOrder.LITTLE_ENDIAN).getShort(4 * 2))
    }
}
