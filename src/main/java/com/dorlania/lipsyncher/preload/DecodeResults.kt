package com.dorlania.lipsyncher.preload

/**
 * Pairs the decoder statistics for the avatar and mouth frames.
 */
public data class DecodeResults(
    val avatarStats: AvatarFrameDecoder.DecoderStats,
    val mouthStats: AvatarFrameDecoder.DecoderStats,
)
