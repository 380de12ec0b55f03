package com.dorlania.lipsyncher.preload

import java.util.Locale

/**
 * How DecodeFramesCoroutine takes each decoded frame out of the codec.
 */
object DecoderModes {
    enum class DecodeOutputMode {
        IMAGE_READER,
        IMAGE,
        DIRECT_OUTPUT_BUFFER;

        /**
         * The name reported in DecoderStats.preloadMode, e.g. "direct_output_buffer".
         */
        fun label(): String = name.lowercase(Locale.ROOT)
    }
}
