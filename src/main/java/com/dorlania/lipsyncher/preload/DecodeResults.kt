/*
 * Pairs the decoder statistics from the avatar frame decode and the mouth frame decode.
 */
package com.dorlania.lipsyncher.preload

internal data class DecodeResults(
    val avatarStats: AvatarFrameDecoder.DecoderStats,
    val mouthStats: AvatarFrameDecoder.DecoderStats,
)
