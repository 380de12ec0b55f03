/*
 * Tests AudioProcessor's WAV loading, its conversion to 16 kHz mono, the mel spectrogram, the
 * base64 PCM16 paths and error reporting under Robolectric. Inputs come from the tone and WAV
 * builders in WavTestData and are written to temporary files in the cache directory. Failures are
 * matched by text anywhere in an AudioProcessingException's cause chain.
 */
package com.zalvozo

import android.net.Uri
import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioProcessorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so the static initialize runs before every test.
     */
    private val processor = AudioProcessor(context).also { AudioProcessor.initialize(context) }

    private fun wavFile(bytes: ByteArray) = File.createTempFile("audio", ".wav", context.cacheDir).apply { writeBytes(bytes) }

    private fun peak(data: FloatArray) = data.maxOf { abs(it) }

    @Test
    fun melOfToneHasEightyRowsAndPeaksAtToneFrequency() {
        val samples = FloatArray(16000) { (0.5 * sin(2 * PI * 1000.0 * it / 16000)).toFloat() }
        val result = processor.computeMelSpectrogram(AudioData(samples, 16000, "tone"))

        assertEquals(80, result.numMels)
        // One second at 16 kHz with a 200-sample hop gives 80 hops, plus one frame, for 81 frames.
        assertEquals(1 + 16000 / 200, result.numFrames)
        assertTrue(result.melSpectrogram.all { row -> row.size == result.numFrames && row.all { it in -4f..4f } })
        // The Slaney mel band (55-7600 Hz, 80 bands) whose centre lies nearest 1 kHz.
        fun mel(hz: Double) = if (hz < 1000) hz * 3 / 200 else 15 + ln(hz / 1000) / (ln(6.4) / 27)
        // The range is cut into 81 equal mel steps, giving 80 bands. Here mel(55) ≈ 0.825,
        // mel(1000) = 15 and mel(7600) ≈ 44.50, so a step is ≈ 0.539. Then 14.175 / 0.539 ≈ 26.3,
        // which rounds to 26, and subtracting 1 gives band 25.
        val expected = ((mel(1000.0) - mel(55.0)) / ((mel(7600.0) - mel(55.0)) / 81)).roundToInt() - 1
        // The middle frame is used to keep away from the padded edges.
        val frame = result.numFrames / 2
        assertEquals(expected, (0 until 80).maxBy { result.melSpectrogram[it][frame] })
    }

    @Test
    fun wavParsingGivesDurationAndLevel() {
        val mono16 = processor.loadWavFromFile(wavFile(wavBytes(tone(440.0, 0.5, 16000), 16000)).path)!!
        assertEquals(0.5f, mono16.durationSeconds, 1e-4f)
        assertEquals(0.5f, peak(mono16.data), 0.01f)

        val mono8 = processor.loadWavFromFile(wavFile(wavBytes(tone(440.0, 0.5, 16000, bits = 8), 16000, bits = 8)).path)!!
        assertEquals(0.5f, mono8.durationSeconds, 1e-4f)
        // The 8-bit case gets a wider tolerance because one 8-bit step is 1/127 ≈ 0.008 of full
        // scale.
        assertEquals(0.5f, peak(mono8.data), 0.02f)

        // Left at 0.5 and right at 0.3 of full scale average to 0.4.
        val left = tone(440.0, 1.0, 44100, 0.5)
        val right = tone(440.0, 1.0, 44100, 0.3)
        // Interleaves the channels, with left samples at even indices and right samples at odd
        // ones.
        val stereo = IntArray(left.size * 2) { if (it % 2 == 0) left[it / 2] else right[it / 2] }
        val mono = processor.loadWavFromFile(wavFile(wavBytes(stereo, 44100, channels = 2)).path)!!
        // 44.1 kHz stereo becomes 16 kHz mono, and the one-second duration is kept.
        assertEquals(16000, mono.sampleRate)
        assertEquals(1.0f, mono.durationSeconds, 0.001f)
        assertEquals(0.4f, peak(mono.data), 0.02f)
    }

    @Test
    fun downsamplingFiltersOutToneAboveTheNewNyquist() {
        // 12 kHz at 48 kHz lies above 16 kHz's Nyquist of 8 kHz; unfiltered it would alias to 4 kHz.
        val audio = processor.loadWavFromFile(wavFile(wavBytes(tone(12000.0, 0.1, 48000), 48000)).path)!!
        assertEquals(16000, audio.sampleRate)
        // Away from the edges, where the filter window is cut short.
        assertTrue(peak(audio.data.copyOfRange(50, 1550)) < 0.01f)
    }

    @Test
    fun uriWavOfUnknownSizeIsReadToTheEnd() {
        // Streamed WAVs give their data chunk size as 0xFFFFFFFF; 40 s of audio is over 1 MiB.
        val bytes = wavBytes(tone(440.0, 40.0, 16000), 16000).also { ByteBuffer.wrap(it).putInt(40, -1) }
        val audio = processor.loadWavFromUri(context, Uri.fromFile(wavFile(bytes)), 16000)!!
        assertEquals(40.0f, audio.durationSeconds, 1e-4f)
    }

    @Test
    fun base64Pcm16GivesTheSameMelAsTheWav() {
        // A pseudo-random offset from -1000 to 1000 is added so the signal is not a pure tone. The
        // largest product, 6399 * 7919, fits in an Int.
        val samples = tone(300.0, 0.4, 16000, 0.3).mapIndexed { i, s -> s + (i * 7919 % 2001) - 1000 }.toIntArray()
        val fromWav = processor.processAudioFromFile(wavFile(wavBytes(samples, 16000)).path)
        val base64 = Base64.encodeToString(pcm16(samples), Base64.DEFAULT)

        val fromBase64 = processor.processAudioFromBase64PCM16(base64, 16000, 1, 2, 16000)
        val fromNative = processor.processAudioFromBase64PCM16Native(base64, 16000, 1, 16000)

        assertEquals(fromWav.numFrames, fromBase64.numFrames)
        for (m in 0 until 80) {
            // A tolerance of 0 demands bit-identical mel values from all three paths.
            assertArrayEquals(fromWav.melSpectrogram[m], fromBase64.melSpectrogram[m], 0f)
            assertArrayEquals(fromWav.melSpectrogram[m], fromNative.melSpectrogram[m], 0f)
        }
    }

    @Test
    fun melJsonKeepsDecimalPointsUnderATurkishLocale() {
        val default = Locale.getDefault()
        // Turkish formats decimals with a comma, which would split each number in the JSON row. A
        // row length of 2 shows the points were kept.
        Locale.setDefault(Locale("tr", "TR"))
        try {
            val result = MelSpectrogramResult(arrayOf(floatArrayOf(0.5f, -1.25f)), 1, 2, 0, AudioData(FloatArray(16), 16000, "a.wav"))
            val row = JSONObject(result.toJsonString()).getJSONArray("mel_spectrogram").getJSONArray(0)
            assertEquals(2, row.length())
            assertEquals(-1.25, row.getDouble(1), 0.0)
        } finally {
            // The default locale is restored even on failure, so later tests are not affected by
            // it.
            Locale.setDefault(default)
        }
    }

    @Test
    fun badHeaderAndEmptyInputFail() {
        // Overwrites the first four bytes, so the header no longer starts with RIFF.
        val notRiff = wavBytes(tone(440.0, 0.1, 16000), 16000).also { "RIFX".toByteArray().copyInto(it) }
        assertNull(processor.loadWavFromFile(wavFile(notRiff).path))
        assertFails("Audio data yüklenemedi") { processor.processAudioFromFile(wavFile(notRiff).path) }

        assertFails("Boş audio verisi") { processor.computeMelSpectrogram(AudioData(FloatArray(0), 16000, "empty")) }
        assertFails("Boş PCM data") { processor.loadAudioFromBase64PCM16("", 16000, 1, 2, 16000) }
        // Three bytes cannot form whole 16-bit samples.
        assertFails("çift olmalı") { MelNative.convertPCM16ToFloat(ByteArray(3)) }
    }

    /** The failure, or one of its causes, is an AudioProcessingException whose message holds [text]. */
    private fun assertFails(text: String, block: () -> Unit) {
        try {
            block()
            fail("expected failure: $text")
        } catch (e: AudioProcessingException) {
            // Collects the messages of the exception and each of its causes, because the text may
            // sit on a wrapped cause.
            val messages = generateSequence<Throwable>(e) { it.cause }.mapNotNull { it.message }.toList()
            assertTrue("$messages", messages.any { text in it })
        }
    }
}
