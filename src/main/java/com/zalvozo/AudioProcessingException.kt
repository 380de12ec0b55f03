package com.zalvozo

/**
 * Exception thrown when audio processing fails.
 *
 * @param message Error message
 * @param cause Original cause of the error
 */
class AudioProcessingException(message: String, cause: Throwable? = null) : Exception(message, cause)
