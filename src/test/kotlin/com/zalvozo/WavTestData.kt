package com.zalvozo

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Integer samples of a sine tone at [amplitude] of full scale for [bits]-bit PCM. */
fun tone(hz: Double, seconds: Double, rate: Int, amplitude: Double = 0.5, bits: Int = 16): IntArray {
    val full = (1 shl (bits - 1)) - 1
    return IntArray((seconds * rate).toInt()) { (amplitude * full * sin(2 * PI * hz * it / rate)).roundToInt() }
}

/** Little-endian PCM16 bytes of [samples]. */
fun pcm16(samples: IntArray): ByteArray {
    val buf = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { buf.putShort(it.toShort()) }
    return buf.array()
}

/** A PCM WAV file of interleaved [samples]; 8-bit data is stored unsigned, as WAV does. */
fun wavBytes(samples: IntArray, rate: Int, channels: Int = 1, bits: Int = 16): ByteArray {
    val data = if (bits == 8) ByteArray(samples.size) { (samples[it] + 128).toByte() } else pcm16(samples)
    val blockAlign = channels * bits / 8
    return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * blockAlign)
        .putShort(blockAlign.toShort()).putShort(bits.toShort())
        .put("data".toByteArray()).putInt(data.size).put(data).array()
}
