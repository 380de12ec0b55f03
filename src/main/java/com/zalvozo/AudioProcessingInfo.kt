package com.zalvozo

/**
 * Audio processing information for algorithm verification.
 *
 * This data class provides detailed information about the audio processing
 * parameters used during mel extraction, useful for debugging and verification.
 *
 * @param sampleRate The audio sample rate in Hz
 * @param nFft Number of FFT points
 * @param hopLength Hop length for STFT
 * @param winLength Window length for STFT
 * @param numMels Number of mel frequency bins
 * @param fMin Minimum frequency for mel filter bank
 * @param fMax Maximum frequency for mel filter bank
 */
data class AudioProcessingInfo(
    val sampleRate: Int,
    val nFft: Int,
    val hopLength: Int,
    val winLength: Int,
    val numMels: Int,
    val fMin: Double,
    val fMax: Double
) {
    /**
     * Converts to JSON format.
     *
     * @return JSON string representation
     */
    fun toJsonString(): String {
        // Values are inserted as Kotlin prints them, e.g. fMin 55.0 gives "f_min": 55.0.
        // trimIndent removes the shared leading indentation. The keys use snake_case, unlike the
        // property names.
        return """
        {
            "sample_rate": $sampleRate,
            "n_fft": $nFft,
            "hop_length": $hopLength,
            "win_length": $winLength,
            "num_mels": $numMels,
            "f_min": $fMin,
            "f_max": $fMax
        }
        """.trimIndent()
    }

    /**
     * Returns a readable string representation for logging.
     *
     * @return Formatted string with processing parameters
     */
    override fun toString(): String {
        // The short labels here are for logs and do not match the JSON keys.
        return "AudioProcessingInfo(sr=$sampleRate, nfft=$nFft, hop=$hopLength, win=$winLength, mels=$numMels, fmin=$fMin, fmax=$fMax)"
    }
}
