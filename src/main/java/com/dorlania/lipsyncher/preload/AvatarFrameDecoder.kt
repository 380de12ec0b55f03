/*
 * A frame source that reports its frame count, then streams each decoded frame by index to a
 * suspending callback and returns timing and decoder details.
 */
package com.dorlania.lipsyncher.preload

internal interface AvatarFrameDecoder {
    data class DecoderStats(
        val decodedFrames: Int,
        val elapsedMs: Long,
        val decoderName: String,
        val usedHardwareDecoder: Boolean,
        val preloadMode: String,
    )

    suspend fun getFrameCount(): Result<Int>

    suspend fun decodeAll(
        expectedFrameCount: Int,
        onFrameDecoded: suspend (index: Int, frame: DecodedAvatarFrame) -> Unit,
    ): Result<DecoderStats>
}
