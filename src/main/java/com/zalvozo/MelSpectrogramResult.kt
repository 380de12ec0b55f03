/*
 * Holds a mel-spectrogram matrix with its size, processing time and source audio, and writes it
 * out as indented JSON. Equality and hashing compare the matrix by content, so two results built
 * from equal values are equal. toJsonString treats numMels and numFrames as the matrix bounds, so
 * they must not exceed the array's dimensions.
 */
package com.zalvozo

import java.util.Locale

/**
 * Kết quả xử lý Mel-spectrogram
 */
data class MelSpectrogramResult(
    val melSpectrogram: Array<FloatArray>,  // Shape: [nMels, nTimeFrames]
    val numMels: Int,                       // Số lượng Mel bands
    val numFrames: Int,                     // Số lượng time frames
    val processingTimeMs: Long,             // Thời gian xử lý (ms)
    val audioData: AudioData                // Audio gốc đã xử lý
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MelSpectrogramResult

        // contentDeepEquals compares each nested FloatArray element by element, where == on arrays
        // would only check identity.
        if (!melSpectrogram.contentDeepEquals(other.melSpectrogram)) return false
        if (numMels != other.numMels) return false
        if (numFrames != other.numFrames) return false
        if (processingTimeMs != other.processingTimeMs) return false
        if (audioData != other.audioData) return false

        return true
    }

    override fun hashCode(): Int {
        // The deep content hash keeps hashCode consistent with the content-based equals.
        var result = melSpectrogram.contentDeepHashCode()
        result = 31 * result + numMels
        result = 31 * result + numFrames
        result = 31 * result + processingTimeMs.hashCode()
        result = 31 * result + audioData.hashCode()
        return result
    }

    /**
     * Convert mel-spectrogram to JSON string
     */
    fun toJsonString(): String {
        val sb = StringBuilder()
        sb.append("{\n")
        sb.append("  \"num_mels\": $numMels,\n")
        sb.append("  \"num_frames\": $numFrames,\n")
        sb.append("  \"processing_time_ms\": $processingTimeMs,\n")
        sb.append("  \"audio_info\": {\n")
        // A quote or backslash in the name is escaped so the string stays valid JSON.
        sb.append("    \"file_name\": \"${audioData.fileName.replace("\\", "\\\\").replace("\"", "\\\"")}\",\n")
        sb.append("    \"sample_rate\": ${audioData.sampleRate},\n")
        sb.append("    \"duration_seconds\": ${audioData.durationSeconds}\n")
        sb.append("  },\n")
        sb.append("  \"mel_spectrogram\": [\n")

        // The bounds come from numMels and numFrames, not from the array sizes, so a smaller
        // matrix throws an index exception here.
        for (i in 0 until numMels) {
            sb.append("    [")
            for (j in 0 until numFrames) {
                // Locale.US forces a dot decimal separator, so 0.5 prints as 0.50000000 even on
                // locales that use commas.
                sb.append(String.format(Locale.US, "%.8f", melSpectrogram[i][j]))
                if (j < numFrames - 1) sb.append(", ")
            }
            sb.append("]")
            // The comma is left off after the last row, as is the ", " after the last value in a
            // row.
            if (i < numMels - 1) sb.append(",")
            sb.append("\n")
        }

        sb.append("  ]\n")
        sb.append("}")
        return sb.toString()
    }
}
