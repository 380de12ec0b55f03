/*
 * Checks that MelChunkProcessor cuts an 80-band mel spectrogram into 4-frame chunks of 320 values,
 * and that merging four chunks from a start index gives an 80 × 16 band-major window.
 */
package com.dorlania.lipsyncher.audio

import com.zalvozo.AudioData
import com.zalvozo.MelSpectrogramResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MelChunkProcessorTest {
    @Test
    fun chunksMergeIntoTheMelMajorModelWindow() {
        // 22 frames: 5 chunks of 4 frames, the last 2 frames dropped.
        val mel = Array(80) { m -> FloatArray(22) { t -> m * 100f + t } }
        val processor = MelChunkProcessor()
        val chunks = processor.processMelResult(MelSpectrogramResult(mel, 80, 22, 0, AudioData(FloatArray(0), 16000, "mel")))

        assertEquals(5, chunks.size)
        assertTrue(chunks.all { it.size == 320 })
        // Chunks 1..4 cover frames 4..19, laid out as out[m * 16 + t].
        val window = processor.mergeChunksForModel(chunks, 1)
        assertEquals(1280, window.size)
        for (m in 0 until 80) for (t in 0 until 16) assertEquals(m * 100f + 4 + t, window[m * 16 + t], 0f)
    }
}
