package com.zalvozo

/**
 * Represents audio data with metadata for processing.
 *
 * @property data Audio samples as float array
 * @property sampleRate Sampling rate in Hz
 * @property fileName Original filename for reference
 */
data class AudioData(
    val data: FloatArray,
    val sampleRate: Int,
    val fileName: String
) {
    /**
     * Duration of the audio in seconds.
     */
    val durationSeconds: Float get() = data.size.toFloat() / sampleRate

    /**
     * Gets the number of samples in the audio data.
     *
     * @return Number of samples
     */
    fun getLengthSamples(): Int = data.size

    /**
     * Override equals to properly compare float arrays.
     *
     * @param other Other object to compare
     * @return true if equal, false otherwise
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioData

        // contentEquals compares elements, not array references. NaN equals NaN here, but 0.0f and
        // -0.0f differ.
        if (!data.contentEquals(other.data)) return false
        if (sampleRate != other.sampleRate) return false
        if (fileName != other.fileName) return false

        return true
    }

    /**
     * Override hashCode to properly handle float arrays.
     *
     * @return Hash code
     */
    override fun hashCode(): Int {
        // contentHashCode matches contentEquals, so equal instances hash alike in sets and maps.
        var result = data.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + fileName.hashCode()
        return result
    }
}
