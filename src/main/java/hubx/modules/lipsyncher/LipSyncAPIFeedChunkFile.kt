package hubx.modules.lipsyncher

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Base64
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Sample rate of the streaming pipeline (initializeStreaming's default), mono PCM16. */
private const val STREAMING_SAMPLE_RATE = 24000

/**
 * Feed a chunk file by path: `.m4a` is decoded as AAC, any other file is taken as Int16 PCM (a WAV
 * header skipped). onRespondComplete runs once the chunk has been fed.
 */
suspend fun LipSyncAPI.feedChunk(
    filePath: String,
    expectsMoreChunks: Boolean,
    onRespondComplete: (() -> Unit)? = null
): Result<Boolean> {
    val base64Chunk = try {
        readChunkFileAsBase64PCM16(filePath)
    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncAPI", "❌ Reading chunk file failed: $filePath", e)
        callOnError("Reading chunk file failed: ${e.message}")
        return Result.failure(e)
    }
    return feedChunk(base64Chunk, isLastChunk = !expectsMoreChunks).onSuccess { onRespondComplete?.invoke() }
}

/**
 * Reads a chunk file and brings it to the streaming format (24 kHz mono PCM16), base64-encoded.
 * Raw PCM files are taken as already in that format; WAV and AAC carry their own rate and channels.
 */
internal suspend fun readChunkFileAsBase64PCM16(filePath: String): String = withContext(Dispatchers.IO) {
    val path = filePath.removePrefix("file://")
    val (pcm, sampleRate, channels) = if (path.endsWith(".m4a", ignoreCase = true)) {
        decodeAac(path)
    } else {
        readPcm16(File(path).readBytes())
    }
    val samples = toStreamingFormat(pcm, sampleRate, channels)
    val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asShortBuffer().put(samples)
    Base64.encodeToString(bytes.array(), Base64.NO_WRAP)
}

/** Int16 PCM of a raw file, or of a WAV file's data chunk with the rate and channels of its fmt chunk. */
private fun readPcm16(bytes: ByteArray): Triple<ShortArray, Int, Int> {
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var sampleRate = STREAMING_SAMPLE_RATE
    var channels = 1
    var start = 0
    var end = bytes.size
    if (bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4)
            val size = buf.getInt(offset + 4).toLong() and 0xFFFFFFFFL
            if (id == "fmt ") {
                channels = buf.getShort(offset + 10).toInt()
                sampleRate = buf.getInt(offset + 12)
            } else if (id == "data") {
                start = offset + 8
                end = minOf(bytes.size.toLong(), start + size).toInt()
                break
            }
            if (offset + 8 + size > bytes.size) break
            offset += (8 + size + (size and 1)).toInt()
        }
    }
    val samples = ShortArray((end - start) / 2)
    buf.position(start)
    buf.asShortBuffer().get(samples)
    return Triple(samples, sampleRate, channels)
}

/** Decodes the audio track of an AAC (.m4a) file to Int16 PCM with MediaExtractor and MediaCodec. */
private fun decodeAac(path: String): Triple<ShortArray, Int, Int> {
    val extractor = MediaExtractor()
    extractor.setDataSource(path)
    val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
    } ?: throw IllegalArgumentException("No audio track in $path")
    extractor.selectTrack(track)
    val format = extractor.getTrackFormat(track)
    var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
    val out = ByteArrayOutputStream()
    try {
        codec.configure(format, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val index = codec.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val index = codec.dequeueOutputBuffer(info, 10_000)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val outputFormat = codec.outputFormat
                if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else if (index >= 0) {
                val chunk = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(chunk)
                out.write(chunk)
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
    } finally {
        codec.release()
        extractor.release()
    }
    val samples = ShortArray(out.size() / 2)
    ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
    return Triple(samples, sampleRate, channels)
}

/** Averages the channels to mono and resamples linearly to the streaming rate. */
private fun toStreamingFormat(pcm: ShortArray, sampleRate: Int, channels: Int): ShortArray {
    val frames = pcm.size / channels
    val mono = FloatArray(frames) { f -> (0 until channels).sumOf { pcm[f * channels + it].toInt() }.toFloat() / channels }
    if (sampleRate == STREAMING_SAMPLE_RATE) return ShortArray(frames) { mono[it].toInt().toShort() }
    val outFrames = (frames.toLong() * STREAMING_SAMPLE_RATE / sampleRate).toInt()
    return ShortArray(outFrames) { i ->
        val pos = i.toDouble() * sampleRate / STREAMING_SAMPLE_RATE
        val j = pos.toInt()
        val next = mono[minOf(j + 1, frames - 1)]
        (mono[j] + (next - mono[j]) * (pos - j)).toInt().toShort()
    }
}
