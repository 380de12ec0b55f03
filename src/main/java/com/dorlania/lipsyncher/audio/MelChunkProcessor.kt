package com.dorlania.lipsyncher.audio

import com.zalvozo.MelSpectrogramResult

/**
 * Mel Chunk Processor
 *
 * Cuts a mel spectrogram ([numMels][numFrames], 80 frames per second) into chunks of
 * [FRAMES_PER_CHUNK] frames (50 ms), and joins [CHUNKS_PER_INPUT] consecutive chunks into
 * the model's audio window of numMels x 16 frames (1280 floats for 80 mels).
 */
class MelChunkProcessor {
    companion object {
        const val FRAMES_PER_CHUNK = 4
        const val CHUNKS_PER_INPUT = 4
    }

    /**
     * Chunk k covers frames [4k, 4k + 4), stored mel-major (`chunk[m * 4 + f]`).
     * Trailing frames that do not fill a chunk are dropped.
     */
    fun processMelResult(result: MelSpectrogramResult): List<FloatArray> {
        val mel = result.melSpectrogram
        val numMels = result.numMels
        return List(result.numFrames / FRAMES_PER_CHUNK) { k ->
            FloatArray(numMels * FRAMES_PER_CHUNK) { i ->
                mel[i / FRAMES_PER_CHUNK][k * FRAMES_PER_CHUNK + i % FRAMES_PER_CHUNK]
            }
        }
    }

    /**
     * Joins chunks [startIndex, startIndex + 4) into one mel-major window
     * (`out[m * 16 + t]`, the model's [1, 80, 16, 1] audio input flattened).
     */
    fun mergeChunksForModel(chunks: List<FloatArray>, startIndex: Int): FloatArray {
        val numMels = chunks[startIndex].size / FRAMES_PER_CHUNK
        val window = FRAMES_PER_CHUNK * CHUNKS_PER_INPUT
        val out = FloatArray(numMels * window)
        for (c in 0 until CHUNKS_PER_INPUT) {
            val chunk = chunks[startIndex + c]
            for (m in 0 until numMels) {
                System.arraycopy(chunk, m * FRAMES_PER_CHUNK, out, m * window + c * FRAMES_PER_CHUNK, FRAMES_PER_CHUNK)
            }
        }
        return out
    }
}
