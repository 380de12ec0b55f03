/*
 * Summary of a finished preload: frame count, combined time, decoder details and whether a
 * fallback was used.
 */
package com.dorlania.lipsyncher.preload

internal data class AvatarPreloadResult(
    val decodedFrames: Int,
    val elapsedMs: Long,
    val decoderName: String,
    val usedHardwareDecoder: Boolean,
    val preloadMode: String,
    val usedFallback: Boolean,
)
