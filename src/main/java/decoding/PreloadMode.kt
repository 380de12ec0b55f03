package decoding

/**
 * The decoder's output mode, under the name MediaCodecAvatarFrameDecoder.selectPreloadMode returns.
 */
typealias PreloadMode = com.dorlania.lipsyncher.preload.DecoderModes.DecodeOutputMode
