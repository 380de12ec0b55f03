/*
 * Loads PCM WAV audio from an app asset, a file path or a content URI and returns it as a mono
 * FloatArray at a requested sample rate, or null on any failure. Every public entry point runs the
 * same pipeline. A header parser walks the RIFF chunks in the first 8192 bytes to find the fmt and
 * data chunks. A PCM reader decodes 8, 16, 24 or 32-bit little-endian integers, normalizeSamples
 * scales them by the full-scale value of the bit depth, downmixToMono averages interleaved
 * channels, and one of several resamplers changes the rate. Header and data are read in two
 * separate passes, reopening the file or URI and skipping to the data offset. Errors are logged
 * with println and turned into a null result instead of being thrown.
 */
package com.zalvozo

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reads PCM WAV audio from assets, files or content URIs and converts it
 * to mono float samples at a target sample rate.
 */
class WavAudioExtractor(private val context: Context) {

    /**
     * Represents WAV file header information
     */
    private data class WavHeader(
        val channels: Int,
        val sampleRate: Int,
        val bitsPerSample: Int,
        val dataSize: Int,
        val dataOffset: Int
    )

    /**
     * Copy asset to temporary file for processing
     */
    private fun copyAssetToTempFile(assetName: String): File? {
        /**
         * Asset entries cannot be opened by path, so the asset is copied into the cache directory,
         * where parseWavHeader and readPcmFromFile can each open it by path. Any exception during
         * the copy yields null instead of a partial file path.
         */
        return try {
            val tempFile = File(context.cacheDir, "temp_${System.currentTimeMillis()}.wav")
            // use closes both streams, also when the copy fails
            context.assets.open(assetName).use { inputStream ->
                FileOutputStream(tempFile).use { outputStream -> inputStream.copyTo(outputStream) }
            }

            // The caller owns the returned file; extractRawAudioDataFromAssets deletes it once the
            // samples are decoded or a later step fails.
            tempFile
        } catch (e: Exception) {
            println("Error copying asset to temp file: ${e.message}")
            null
        }
    }

    /**
     * Parse WAV header information
     */
    private fun parseWavHeader(filePath: String): WavHeader? {
        // Only the first read of at most 8192 bytes is examined, so the fmt chunk and the data
        // chunk header must both start inside that prefix. Otherwise the chunk loop runs out of
        // bytes and the method returns null.
        return try {
            FileInputStream(filePath).use { file ->
                val headerBytes = ByteArray(8192)
                // An empty file makes read return -1, wrap then throws, and the catch below turns
                // that into null.
                val bytesRead = file.read(headerBytes)

                // RIFF stores every multi-byte integer little-endian, so the byte order must be
                // set before any getInt or getShort call.
                val buffer = ByteBuffer.wrap(headerBytes, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN)

                // Read RIFF header
                val riff = ByteArray(4)
                buffer.get(riff)
                // The first four bytes must be the ASCII tag RIFF; toByteArray encodes these
                // characters as the same four single bytes.
                if (!riff.contentEquals("RIFF".toByteArray())) {
                    println("Error: Not a valid RIFF file")
                    return null
                }

                // Skipping the 4-byte RIFF size puts the position at 8, where the WAVE form type
                // follows.
                buffer.getInt() // file size (not used)

                val wave = ByteArray(4)
                buffer.get(wave)
                // After RIFF, size and WAVE the position is 12, the start of the first chunk
                // header.
                if (!wave.contentEquals("WAVE".toByteArray())) {
                    println("Error: Not a valid WAVE file")
                    return null
                }

                // These stay zero unless the matching chunk is found; the foundFmt and foundData
                // flags decide validity, not these values.
                var channels = 0
                var sampleRate = 0
                var bitsPerSample = 0
                var dataSize = 0
                var dataOffset = 0
                var foundFmt = false
                var foundData = false

                // Parse all chunks
                while (buffer.remaining() >= 8 && (!foundFmt || !foundData)) {
                    // Read chunk ID and size
                    val chunkId = ByteArray(4)
                    // Each chunk starts with an 8-byte header, a 4-byte id and a 4-byte size,
                    // which is why the loop requires at least 8 remaining bytes.
                    buffer.get(chunkId)
                    // The ids are matched as strings, so the fmt id must include its trailing
                    // space to match "fmt ".
                    val chunkIdStr = String(chunkId)
                    // The size is read as a signed Int, so a size field above 2^31-1 comes out
                    // negative here.
                    val chunkSize = buffer.getInt()

                    println("Found chunk: '$chunkIdStr', size: $chunkSize")

                    when (chunkIdStr) {
                        "fmt " -> {
                            // The first 16 bytes of fmt hold format (2), channels (2), sample rate
                            // (4), byte rate (4), block align (2) and bits per sample (2), read in
                            // that order below.
                            if (chunkSize >= 16) {
                                buffer.getShort() // audio format
                                channels = buffer.getShort().toInt()
                                sampleRate = buffer.getInt()
                                buffer.getInt() // byte rate
                                buffer.getShort() // block align
                                bitsPerSample = buffer.getShort().toInt()

                                // Skip any extra bytes
                                val remainingBytes = chunkSize - 16
                                if (remainingBytes > 0) {
                                    // Extended fmt chunks carry extra bytes after the 16 standard
                                    // ones; for an 18-byte chunk this advances the position by 2
                                    // so the next chunk header is read correctly.
                                    buffer.position(buffer.position() + remainingBytes)
                                }

                                foundFmt = true
                                println("fmt chunk parsed: $channels ch, ${sampleRate}Hz, ${bitsPerSample}bit")
                            } else {
                                println("Error: fmt chunk too small")
                                return null
                            }
                        }

                        "data" -> {
                            // This is the size the chunk declares; readPcmFromFile later clamps it
                            // to what the file actually holds.
                            dataSize = chunkSize
                            // The buffer begins at file offset 0, so this position is an absolute
                            // file offset just past the data chunk header. For the common 44-byte
                            // layout it is 12 + (8 + 16) + 8 = 44.
                            dataOffset = buffer.position()
                            foundData = true
                            println("data chunk found at offset: $dataOffset, size: $dataSize")
                            // Leaving the loop here means a data chunk that appears before fmt
                            // leaves foundFmt false, and the file is rejected below.
                            break // We have everything we need
                        }
                        else -> {
                            // Skip unknown chunks (like LIST, INFO, etc.)
                            println("Skipping unknown chunk: '$chunkIdStr'")
                            // RIFF pads chunks to an even length without counting the pad byte, so
                            // a 25-byte chunk is skipped as 26 bytes.
                            val skipSize = if (chunkSize % 2 == 0) chunkSize else chunkSize + 1 // Handle odd sizes

                            // A chunk that extends past the bytes in the buffer cannot be skipped,
                            // so the walk stops and the missing-chunk checks below decide the
                            // result.
                            if (buffer.remaining() >= skipSize) {
                                buffer.position(buffer.position() + skipSize)
                            } else {
                                println("Warning: Not enough data to skip chunk")
                                break
                            }
                        }
                    }
                }

                // Both chunks are required; without fmt the bit depth and channel count would stay
                // zero.
                if (!foundFmt) {
                    println("Error: fmt chunk not found")
                    return null
                }

                if (!foundData) {
                    println("Error: data chunk not found")
                    return null
                }

                println("Successfully parsed WAV: $channels ch, ${sampleRate}Hz, ${bitsPerSample}bit, data at $dataOffset")

                // dataOffset is absolute, so readPcmFromFile can reach the samples with a single
                // skip from the start of the file.
                WavHeader(channels, sampleRate, bitsPerSample, dataSize, dataOffset)
            }
        } catch (e: Exception) {
            // Truncated headers throw BufferUnderflowException from the get calls; this catch
            // turns them into null like any other error.
            println("Error parsing WAV header: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Read raw PCM data from WAV file
     */
    private fun readPcmFromFile(filePath: String, header: WavHeader): IntArray? {
        // Reopens the file rather than reusing the header stream, skips to the absolute data
        // offset and decodes the whole data chunk in one read.
        return try {
            FileInputStream(filePath).use { file ->
                if (file.skip(header.dataOffset.toLong()) != header.dataOffset.toLong()) {
                    println("Error: Could not skip to data offset ${header.dataOffset}")
                    return null
                }

                // Integer division gives 1, 2, 3 or 4 for the supported depths. A depth below 8
                // gives 0, and the division below then throws, which the catch turns into null.
                val bytesPerSample = header.bitsPerSample / 8
                // Never read past the end of the file, whatever the data chunk declares
                val availableBytes = file.channel.size() - header.dataOffset
                // Example: the header declares 1,000,000 bytes, but the file is 500,044 bytes long
                // with offset 44, so 500,000 bytes are used.
                val dataSize = if (header.dataSize > availableBytes) availableBytes.toInt() else header.dataSize
                // Counts single channel values, not frames: 400 bytes of 16-bit stereo give 200
                // values, or 100 frames. A trailing partial sample is dropped by the division.
                val numSamples = dataSize / bytesPerSample

                println("Reading PCM data: $dataSize bytes, $numSamples samples, ${bytesPerSample} bytes/sample")

                val pcmData = IntArray(numSamples)
                val buffer = ByteArray(dataSize)
                // A single read can return fewer bytes than requested; any pcmData slots it does
                // not fill keep their initial zero.
                val actualBytesRead = file.read(buffer)

                if (actualBytesRead != dataSize) {
                    println("Warning: Expected $dataSize bytes, got $actualBytesRead bytes")
                }

                // Wrapping only the bytes actually read makes the remaining() checks below stop at
                // real data, not at unfilled buffer space.
                val byteBuffer = ByteBuffer.wrap(buffer, 0, actualBytesRead).order(ByteOrder.LITTLE_ENDIAN)

                when (header.bitsPerSample) {
                    16 -> {
                        var i = 0
                        while (i < numSamples && byteBuffer.remaining() >= 2) {
                            pcmData[i] = byteBuffer.getShort().toInt()
                            i++
                        }
                    }
                    24 -> {
                        var i = 0
                        while (i < numSamples && byteBuffer.remaining() >= 3) {
                            // Assembles the three bytes least significant first, so the bytes
                            // 0x00, 0x00, 0x80 give 0x800000 before sign handling.
                            var sample = (byteBuffer.get().toInt() and 0xFF) or
                                    ((byteBuffer.get().toInt() and 0xFF) shl 8) or
                                    ((byteBuffer.get().toInt() and 0xFF) shl 16)
                            // Bit 23 is the sign of a 24-bit value; filling the top byte with ones
                            // makes 0x800000 become -8388608 as a 32-bit Int.
                            if (sample and 0x800000 != 0) {
                                sample = sample or 0xFF000000.toInt() // Sign extend
                            }
                            pcmData[i] = sample
                            i++
                        }
                    }
                    32 -> {
                        var i = 0
                        while (i < numSamples && byteBuffer.remaining() >= 4) {
                            pcmData[i] = byteBuffer.getInt()
                            i++
                        }
                    }
                    8 -> {
                        var i = 0
                        while (i < numSamples && byteBuffer.remaining() >= 1) {
                            // 8-bit WAV samples are unsigned with silence at 128, so 0 maps to
                            // -128 and 255 maps to 127.
                            pcmData[i] = (byteBuffer.get().toInt() and 0xFF) - 128 // Convert unsigned to signed
                            i++
                        }
                    }
                    else -> {
                        // Any other depth yields null, so normalizeSamples only ever sees 8, 16,
                        // 24 or 32-bit data from this reader.
                        println("Error: Unsupported bit depth: ${header.bitsPerSample}")
                        return null
                    }
                }

                println("Successfully read ${pcmData.size} PCM samples")
                pcmData
            }
        } catch (e: Exception) {
            println("Error reading raw PCM data: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Normalize PCM data to float range [-1.0, 1.0]
     */
    private fun normalizeSamples(samples: IntArray, bitsPerSample: Int): FloatArray {
        // Full-scale value for the bit depth
        val maxValue = when (bitsPerSample) {
            8 -> 128.0f  // 2^7
            16 -> 32768.0f  // 2^15
            24 -> 8388608.0f  // 2^23
            32 -> 2147483648.0f  // 2^31
            else -> 32768.0f
        }

        // Dividing by 2^(bits-1) maps the most negative value to exactly -1.0 and the largest
        // positive value to just under 1.0; for example 32767/32768 is about 0.99997.
        return FloatArray(samples.size) { samples[it].toFloat() / maxValue }
    }

    /**
     * Downmix to mono by averaging channels
     */
    private fun downmixToMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input is returned as the same array instance, not a copy.
        if (channels == 1) return samples

        // Samples are interleaved frame by frame, so the frame count is size / channels; with 5
        // stereo values only 2 frames are built and the last value is dropped. A channel count of
        // 0 throws here, and the caller's catch returns null.
        val monoSamples = FloatArray(samples.size / channels)
        for (i in monoSamples.indices) {
            var sum = 0.0f
            for (ch in 0 until channels) {
                sum += samples[i * channels + ch]
            }
            // Each output value is the plain mean of its frame: L = 0.5 and R = -0.1 give 0.2.
            monoSamples[i] = sum / channels
        }
        return monoSamples
    }

    /**
     * Resampling using Kaiser-windowed sinc interpolation
     */
    private fun resampleSinc(samples: FloatArray, originalSR: Int, targetSR: Int): FloatArray {
        // The ratio is output per input sample: 48000 to 16000 gives 1/3, so n input samples
        // become ceil(n/3) outputs.
        val ratio = targetSR.toFloat() / originalSR.toFloat()
        val outputSize = ceil(samples.size * ratio).toInt()
        val resampled = FloatArray(outputSize)

        // Sinc filter parameters
        val windowSize = 64
        // Cutoff is measured relative to the input Nyquist rate. Upsampling keeps the full band
        // with 1.0, while downsampling narrows it to the ratio so content the new rate cannot hold
        // is attenuated.
        val cutoff = min(1.0f, ratio) // Anti-aliasing filter: below the lower of the two Nyquist rates

        println("General enhanced sinc resampling: ${samples.size} → $outputSize samples (ratio: $ratio)")

        for (i in resampled.indices) {
            // Output i sits at input position i / ratio; with ratio 1/3, output 5 falls on input
            // position 15.0.
            val sourceIndex = i / ratio
            // The position is non-negative, so toInt floors it to the nearest input sample at or
            // below.
            val center = sourceIndex.toInt()

            var sum = 0.0f
            var weightSum = 0.0f

            // Apply windowed sinc filter
            for (j in -windowSize until windowSize) {
                // The kernel spans 128 taps, from center-64 to center+63. Taps outside the input
                // are skipped, so kernels near the edges have fewer terms.
                val sampleIndex = center + j
                if (sampleIndex >= 0 && sampleIndex < samples.size) {
                    // Scaling the distance by cutoff widens the sinc lobes when cutoff is below 1,
                    // which lowers the passband of the filter.
                    val x = (sourceIndex - sampleIndex) * cutoff

                    // Sinc function
                    val sinc = if (abs(x) < 1e-10f) {
                        // This is the limit of cutoff*sin(pi*x)/(pi*x) as x approaches 0, used to
                        // avoid dividing by zero at the exact sample position.
                        cutoff
                    } else {
                        val piX = x * PI.toFloat()
                        cutoff * sin(piX) / piX
                    }

                    // Kaiser window
                    val beta = 9.0f // Kaiser window parameter
                    // windowPos equals j/64 and runs from -1 at the first tap to 63/64 at the
                    // last, so the window is centred on the tap at center.
                    val windowPos = (j * 2.0f) / (windowSize * 2)
                    val kaiser = if (abs(windowPos) <= 1.0f) {
                        val windowArg = beta * sqrt(1.0f - windowPos * windowPos)
                        // The Kaiser window I0(beta*sqrt(1-p^2))/I0(beta) equals 1 at p = 0 and
                        // falls to 1/I0(beta) at p = 1; beta 9 sets how steeply it tapers.
                        besselI0(windowArg) / besselI0(beta)
                    } else {
                        0.0f
                    }

                    val weight = sinc * kaiser
                    sum += samples[sampleIndex] * weight
                    weightSum += weight
                }
            }

            // Dividing by the summed weights normalises the kernel, so a constant input stays
            // constant even at the edges where taps are missing. A non-positive weight sum outputs
            // 0.
            resampled[i] = if (weightSum > 0.0f) sum / weightSum else 0.0f
        }

        return resampled
    }

    /**
     * Modified Bessel function I0 for Kaiser window
     */
    private fun besselI0(x: Float): Float {
        // Sums the series I0(x) = sum over k of ((x/2)^k / k!)^2. Each term comes from the
        // previous one multiplied by (x/2)^2 / k^2, and the loop stops once a term falls below
        // 1e-12 of the running sum. For x = 0 the first update makes the term 0, the loop ends and
        // the result is 1.
        var sum = 1.0f
        var term = 1.0f
        var k = 1
        val xHalf = x / 2.0f

        while (term > sum * 1e-12f) {
            term *= (xHalf * xHalf) / (k * k)
            sum += term
            k++
        }

        return sum
    }

    /**
     * Blackman-windowed sinc resampling for 44.1kHz → 16kHz specifically
     */
    private fun resample44kTo16k(samples: FloatArray): FloatArray {
        // The rates are fixed, so this routine is only chosen when the caller has checked for
        // 44100 to 16000.
        val originalSR = 44100
        val targetSR = 16000
        val ratio = targetSR.toFloat() / originalSR.toFloat()
        // The ratio is about 0.3628, so one second of 44100 input yields about 16000 outputs,
        // rounded up by ceil.
        val outputSize = ceil(samples.size * ratio).toInt()
        val resampled = FloatArray(outputSize)

        // Sinc window length and filter cutoff
        val windowSize = 24
        // Unlike resampleSinc, the cutoff here is a fixed 0.45 of the input Nyquist instead of
        // following the ratio.
        val cutoff = 0.45f

        for (i in resampled.indices) {
            val sourceIndex = i / ratio
            val center = sourceIndex.toInt()

            var sum = 0.0f
            var weightSum = 0.0f

            // Uses 24 taps, from center-12 to center+11, which is far fewer than the 128 taps of
            // resampleSinc.
            for (j in -windowSize/2 until windowSize/2) {
                val sampleIndex = center + j
                if (sampleIndex >= 0 && sampleIndex < samples.size) {
                    val x = (sourceIndex - sampleIndex) * cutoff

                    // Sinc function
                    val sinc = if (abs(x) < 1e-10f) {
                        cutoff
                    } else {
                        val piX = x * PI.toFloat()
                        cutoff * sin(piX) / piX
                    }

                    // Blackman window
                    val windowPos = (j * 2.0f) / windowSize
                    val window = if (abs(windowPos) <= 1.0f) {
                        // The Blackman window 0.42 + 0.5*cos(pi*p) + 0.08*cos(2*pi*p) is 1.0 at p
                        // = 0 and 0.42 - 0.5 + 0.08 = 0 at p = -1, so the outermost tap gets zero
                        // weight.
                        0.42f + 0.5f * cos(PI.toFloat() * windowPos) +
                                0.08f * cos(windowPos * (2.0f * PI.toFloat()))
                    } else {
                        0.0f
                    }

                    val weight = sinc * window
                    sum += samples[sampleIndex] * weight
                    weightSum += weight
                }
            }

            // Normalising by the weight sum keeps the DC gain at 1, exactly as in resampleSinc.
            resampled[i] = if (weightSum > 0.0f) sum / weightSum else 0.0f
        }

        return resampled
    }

    /**
     * 48kHz → 16kHz resampling with a one-pole low-pass filter and linear interpolation
     */
    private fun resample48kTo16k(samples: FloatArray): FloatArray {
        // Downsampling by 3: the output length is floor(n/3), because toInt truncates instead of
        // rounding up.
        val originalSR = 48000
        val targetSR = 16000
        val ratio = targetSR.toFloat() / originalSR.toFloat()
        val outputSize = (samples.size * ratio).toInt()
        val resampled = FloatArray(outputSize)

        // Apply anti-aliasing filter first
        val filteredSamples = FloatArray(samples.size)
        // Uses the one-pole low-pass y[i] = a*x[i] + (1-a)*y[i-1] with a = 0.33. For a unit step
        // the first three outputs are 0.33, about 0.55 and about 0.70. The first assignment below
        // reads samples[0], so an empty input throws, and the caller's catch returns null.
        val filterStrength = 0.33f

        // Simple anti-aliasing low-pass
        filteredSamples[0] = samples[0]
        for (i in 1 until samples.size) {
            filteredSamples[i] = filterStrength * samples[i] + (1 - filterStrength) * filteredSamples[i - 1]
        }

        for (i in resampled.indices) {
            // Output i maps to input position i / ratio, about 3i, and is interpolated between the
            // two neighbouring filtered samples.
            val exactIndex = i / ratio
            val leftIndex = exactIndex.toInt()
            val frac = exactIndex - leftIndex

            // With no right neighbour the last filtered sample is held, so the index leftIndex + 1
            // never runs past the array.
            if (leftIndex >= filteredSamples.size - 1) {
                resampled[i] = filteredSamples[filteredSamples.size - 1]
                continue
            }

            // Linear interpolation
            resampled[i] = filteredSamples[leftIndex] * (1 - frac) + filteredSamples[leftIndex + 1] * frac
        }

        println("48kHz -> 16kHz resampling: ${samples.size} -> ${resampled.size} samples")
        return resampled
    }

    /**
     * 24kHz → 16kHz resampling with a one-pole low-pass filter and cubic interpolation
     */
    private fun resample24kTo16k(samples: FloatArray): FloatArray {
        // The ratio is 2/3, so output i reads input position 1.5i; for i = 3 that is 4.5, giving
        // index 4 and t = 0.5.
        val originalSR = 24000
        val targetSR = 16000
        val ratio = targetSR.toFloat() / originalSR.toFloat()
        val outputSize = (samples.size * ratio).toInt()
        val resampled = FloatArray(outputSize)

        // Apply anti-aliasing
        val filteredSamples = FloatArray(samples.size)
        // a = 0.67 lets more of each new sample through than the 0.33 used by resample48kTo16k, so
        // it smooths less.
        val filterStrength = 0.67f

        filteredSamples[0] = samples[0]
        for (i in 1 until samples.size) {
            filteredSamples[i] = filterStrength * samples[i] + (1 - filterStrength) * filteredSamples[i - 1]
        }

        val lastIndex = filteredSamples.size - 1
        for (i in resampled.indices) {
            val exactIndex = i / ratio
            val index = exactIndex.toInt()
            val t = exactIndex - index

            // Neighbouring samples, clamped at the edges
            val y0 = if (index > 0) filteredSamples[index - 1] else filteredSamples[0]
            // Neighbours outside the array are replaced by the nearest end sample, so the
            // four-point formula works on the first and last outputs too.
            val y1 = if (index < filteredSamples.size) filteredSamples[index] else filteredSamples[lastIndex]
            val y2 = if (index + 1 < filteredSamples.size) filteredSamples[index + 1] else filteredSamples[lastIndex]
            val y3 = if (index + 2 < filteredSamples.size) filteredSamples[index + 2] else filteredSamples[lastIndex]

            // Catmull-Rom cubic interpolation
            val negHalfY0 = -0.5f * y0
            val halfY3 = y3 * 0.5f
            // This Catmull-Rom cubic passes through the data points: at t = 0 every term but y1
            // vanishes, and at t = 1 the coefficients sum to exactly y2.
            resampled[i] = (y2 * 0.5f + negHalfY0) * t +
                    ((2.0f * y2 + (y0 - 2.5f * y1) - halfY3) * t * t +
                            (y1 * 1.5f + negHalfY0 - 1.5f * y2 + halfY3) * t * t * t) +
                    y1
        }

        println("24kHz -> 16kHz resampling: ${samples.size} -> ${resampled.size} samples")
        return resampled
    }

    /**
     * Linear-interpolation resampling
     */
    private fun resampleLinear(samples: FloatArray, originalSR: Int, targetSR: Int): FloatArray {
        // The output length is floor(n * target / original) computed in float; 22050 samples at
        // 22050 Hz give 16000 samples at 16000 Hz.
        val outputSize = (samples.size.toFloat() * targetSR / originalSR).toInt()
        val resampled = FloatArray(outputSize)
        // The step is derived from the two lengths, not from the rates, so the last output lands
        // near the end of the input. A zero output length leaves the loop empty and returns an
        // empty array.
        val ratio = samples.size.toFloat() / outputSize

        for (i in resampled.indices) {
            val exactIndex = i * ratio
            val leftIndex = exactIndex.toInt()
            val frac = exactIndex - leftIndex

            // Holding the last sample keeps leftIndex + 1 inside the array for outputs that map
            // onto the final input position.
            if (leftIndex >= samples.size - 1) {
                resampled[i] = samples[samples.size - 1]
                continue
            }

            // Linear interpolation between adjacent samples
            resampled[i] = samples[leftIndex] * (1 - frac) + samples[leftIndex + 1] * frac
        }

        return resampled
    }

    /**
     * Extract raw audio data from a WAV file in the app's assets
     */
    fun extractRawAudioDataFromAssets(assetFileName: String, targetSampleRate: Int = 16000): FloatArray? {
        // Runs the path-based pipeline on a temporary copy of the asset. The copy is deleted after
        // a header or PCM failure and after successful processing.
        return try {
            println("Loading WAV file Python-equivalent: $assetFileName")

            // Copy asset to temporary file
            val tempFile = copyAssetToTempFile(assetFileName) ?: run {
                println("Error: Failed to copy asset to temp file")
                return null
            }

            // Step 1: Parse WAV header
            val header = parseWavHeader(tempFile.absolutePath) ?: run {
                println("Error: Failed to parse WAV header")
                tempFile.delete()
                return null
            }

            println("WAV Header - Channels: ${header.channels}, SR: ${header.sampleRate}, Bits: ${header.bitsPerSample}")

            // Read raw PCM data
            val rawSamples = readPcmFromFile(tempFile.absolutePath, header) ?: run {
                println("Error: Failed to read raw PCM data")
                tempFile.delete()
                return null
            }

            println("Read ${rawSamples.size} raw samples")

            // Step 2: Convert to float
            val normalizedSamples = normalizeSamples(rawSamples, header.bitsPerSample)
            println("Normalized to ${normalizedSamples.size} float samples")

            // Step 3: Downmix to mono if needed
            val monoSamples = downmixToMono(normalizedSamples, header.channels)
            println("Converted to mono: ${monoSamples.size} samples")

            // Step 4: Resample to target sample rate if needed
            val finalAudio = if (header.sampleRate != targetSampleRate) {
                println("Resampling from ${header.sampleRate}Hz to ${targetSampleRate}Hz")
                when {
                    header.sampleRate == targetSampleRate -> monoSamples
                    // The 44.1 kHz to 16 kHz case uses the 24-tap Blackman routine; every other
                    // rate pair goes through the 128-tap Kaiser resampleSinc.
                    header.sampleRate == 44100 && targetSampleRate == 16000 -> {
                        println("Using optimized 44100->16000 resampling")
                        resample44kTo16k(monoSamples)
                    }
                    else -> resampleSinc(monoSamples, header.sampleRate, targetSampleRate)
                }
            } else {
                monoSamples
            }

            println("Final result: ${finalAudio.size} samples")

            // Clean up temp file
            tempFile.delete()

            finalAudio

        } catch (e: Exception) {
            println("Error in extractRawAudioDataFromAssets: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Extract raw audio data from a file path for user-recorded files.
     * Same processing as extractRawAudioDataFromAssets, but works with file paths instead of assets
     */
    fun extractRawAudioDataFromFile(filePath: String, targetSampleRate: Int = 16000): FloatArray? {
        // Runs the same steps as the asset path directly on the given file, with no temporary copy
        // and nothing deleted afterwards. The file is opened twice, once for the header and once
        // for the samples.
        return try {
            println("Loading WAV file from path: $filePath")

            // Check if file exists
            val file = File(filePath)
            // A missing file returns null before any stream is opened.
            if (!file.exists()) {
                println("Error: WAV file does not exist: $filePath")
                return null
            }

            // Step 1: Parse WAV header
            val header = parseWavHeader(filePath) ?: run {
                println("Error: Failed to parse WAV header for file: $filePath")
                return null
            }

            println("WAV Header - Channels: ${header.channels}, SR: ${header.sampleRate}, Bits: ${header.bitsPerSample}")

            // Step 2: Read raw PCM data
            val rawSamples = readPcmFromFile(filePath, header) ?: run {
                println("Error: Failed to read raw PCM data from file: $filePath")
                return null
            }

            println("Read ${rawSamples.size} raw samples from file")

            // Step 3: Convert to float
            val normalizedSamples = normalizeSamples(rawSamples, header.bitsPerSample)
            println("Normalized to ${normalizedSamples.size} float samples")

            // Step 4: Downmix to mono if needed
            val monoSamples = downmixToMono(normalizedSamples, header.channels)
            println("Converted to mono: ${monoSamples.size} samples")

            // Step 5: Resample to target sample rate if needed
            val finalAudio = if (header.sampleRate != targetSampleRate) {
                println("Resampling from ${header.sampleRate}Hz to ${targetSampleRate}Hz")
                when {
                    header.sampleRate == targetSampleRate -> monoSamples
                    header.sampleRate == 44100 && targetSampleRate == 16000 -> {
                        println("Using optimized 44100->16000 resampling")
                        resample44kTo16k(monoSamples)
                    }
                    else -> resampleSinc(monoSamples, header.sampleRate, targetSampleRate)
                }
            } else {
                monoSamples
            }

            println("Final result from file: ${finalAudio.size} samples")
            finalAudio

        } catch (e: Exception) {
            println("Error in extractRawAudioDataFromFile: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Extract audio data directly from Android content URI
     */
    fun extractRawAudioDataFromUri(context: Context, audioUri: Uri, targetSampleRate: Int = 16000): FloatArray? {
        // Parses the header from one content stream, then opens a second stream for the samples.
        // The first stream has already consumed up to 8192 bytes, so it cannot be positioned back
        // at the data start.
        return try {
            println("Loading WAV file directly from URI: $audioUri")

            val startTime = System.currentTimeMillis()

            // STEP 1: Parse header only
            val inputStream = context.contentResolver.openInputStream(audioUri)
            if (inputStream == null) {
                println("Error: Could not open input stream from URI")
                return null
            }

            val headerResult = parseWavHeaderFromStream(inputStream)
            if (headerResult == null) {
                println("Error: Failed to parse WAV header from URI stream")
                inputStream.close()
                return null
            }

            // dataOffset duplicates header.dataOffset and is used to skip the second stream to the
            // first sample byte.
            val (header, dataOffset) = headerResult
            println("WAV Header from URI - Channels: ${header.channels}, SR: ${header.sampleRate}, Bits: ${header.bitsPerSample}")
            inputStream.close()

            // STEP 2: Read only the data chunk
            val dataStream = context.contentResolver.openInputStream(audioUri)!!
            dataStream.skip(dataOffset.toLong())

            // Reads until the declared data size is consumed, or until EOF when the size was
            // marked unknown.
            val rawSamples = readPcmFromStream(dataStream, header)
            if (rawSamples == null) {
                println("Error: Failed to read raw PCM data from URI stream")
                dataStream.close()
                return null
            }
            dataStream.close()

            val readTime = System.currentTimeMillis()
            // Elapsed milliseconds are divided by 1000.0 for seconds, so 1500 ms prints as 1.5.
            println("Read ${rawSamples.size} raw samples from URI stream in ${(readTime - startTime) / 1000.0} seconds")

            // Process samples
            val normalizedSamples = normalizeSamples(rawSamples, header.bitsPerSample)
            println("Normalized to ${normalizedSamples.size} float samples")

            val monoSamples = downmixToMono(normalizedSamples, header.channels)
            println("Converted to mono: ${monoSamples.size} samples")

            // Resampler choice matches the asset and file paths: Blackman for 44.1 kHz to 16 kHz,
            // resampleSinc for everything else.
            val finalAudio = if (header.sampleRate != targetSampleRate) {
                println("Resampling from ${header.sampleRate}Hz to ${targetSampleRate}Hz")
                when {
                    header.sampleRate == targetSampleRate -> monoSamples
                    header.sampleRate == 44100 && targetSampleRate == 16000 -> {
                        println("Using optimized 44100->16000 resampling")
                        resample44kTo16k(monoSamples)
                    }
                    else -> resampleSinc(monoSamples, header.sampleRate, targetSampleRate)
                }
            } else {
                monoSamples
            }

            val endTime = System.currentTimeMillis()
            println("Final result from URI: ${finalAudio.size} samples in ${(endTime - startTime) / 1000.0} seconds")
            finalAudio

        } catch (e: Exception) {
            println("Error in extractRawAudioDataFromUri: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Parse WAV header from input stream
     */
    private fun parseWavHeaderFromStream(inputStream: InputStream): Pair<WavHeader, Int>? {
        // Walks the chunks the same way as parseWavHeader, but on whatever a single read of the
        // stream returns. InputStream.read may return fewer than 8192 bytes, and the fmt and data
        // chunk headers must lie within those bytes.
        return try {
            val headerBytes = ByteArray(8192)
            val bytesRead = inputStream.read(headerBytes)

            // An empty stream gives -1 and a zero-length read gives 0; both are rejected before
            // wrap is called.
            if (bytesRead <= 0) return null

            val buffer = ByteBuffer.wrap(headerBytes, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN)

            // Read RIFF header
            val riff = ByteArray(4)
            buffer.get(riff)
            if (!riff.contentEquals("RIFF".toByteArray())) {
                println("Error: Not a valid RIFF file from stream")
                return null
            }

            buffer.getInt() // file size (not used)

            val wave = ByteArray(4)
            buffer.get(wave)
            if (!wave.contentEquals("WAVE".toByteArray())) {
                println("Error: Not a valid WAVE file from stream")
                return null
            }

            var channels = 0
            var sampleRate = 0
            var bitsPerSample = 0
            var dataSize = 0
            var dataOffset = 0
            var foundFmt = false
            var foundData = false

            // Parse all chunks
            while (buffer.remaining() >= 8 && (!foundFmt || !foundData)) {
                val chunkId = ByteArray(4)
                buffer.get(chunkId)
                val chunkIdStr = String(chunkId)
                val chunkSize = buffer.getInt()

                println("Found chunk: '$chunkIdStr', size: $chunkSize")

                when (chunkIdStr) {
                    "fmt " -> {
                        if (chunkSize >= 16) {
                            buffer.getShort() // audio format
                            channels = buffer.getShort().toInt()
                            sampleRate = buffer.getInt()
                            buffer.getInt() // byte rate
                            buffer.getShort() // block align
                            bitsPerSample = buffer.getShort().toInt()

                            val remainingBytes = chunkSize - 16
                            if (remainingBytes > 0) {
                                buffer.position(buffer.position() + remainingBytes)
                            }

                            foundFmt = true
                            println("fmt chunk parsed from stream: $channels ch, ${sampleRate}Hz, ${bitsPerSample}bit")
                        } else {
                            println("Error: fmt chunk too small from stream")
                            return null
                        }
                    }

                    "data" -> {
                        // Handle data chunk with potentially invalid size from streaming
                        if (chunkSize < 0 || chunkSize > 1000000000) { // Sanity check
                            // A size field of 0xFFFFFFFF reads as -1 here, and any size above
                            // 1,000,000,000 is also treated as unknown.
                            println("Warning: Invalid data chunk size ($chunkSize), reading until EOF")
                            // A negative size makes readPcmFromStream read the data until EOF.
                            dataSize = -1
                        } else {
                            // A size within the range is passed on, and readPcmFromStream stops
                            // decoding after that many bytes.
                            dataSize = chunkSize
                        }
                        // The buffer holds the stream from its first byte, so this position is the
                        // absolute offset the second stream must skip.
                        dataOffset = buffer.position()
                        foundData = true
                        println("data chunk found at offset: $dataOffset, corrected size: $dataSize")
                        break
                    }

                    else -> {
                        println("Skipping unknown chunk: '$chunkIdStr'")
                        val skipSize = if (chunkSize % 2 == 0) chunkSize else chunkSize + 1

                        // Requiring a positive size also stops the walk on zero or negative sizes;
                        // a chunk of size 0 ends the loop, and the missing-chunk checks decide the
                        // result.
                        if (skipSize > 0 && buffer.remaining() >= skipSize) {
                            buffer.position(buffer.position() + skipSize)
                        } else {
                            println("Warning: Cannot skip chunk or invalid chunk size")
                            break
                        }
                    }
                }
            }

            if (!foundFmt) {
                println("Error: fmt chunk not found from stream")
                return null
            }

            if (!foundData) {
                println("Error: data chunk not found from stream")
                return null
            }

            println("Successfully parsed WAV from stream: $channels ch, ${sampleRate}Hz, ${bitsPerSample}bit, data at $dataOffset")

            // The offset is returned both inside the header and alongside it, which lets callers
            // destructure it directly.
            Pair(WavHeader(channels, sampleRate, bitsPerSample, dataSize, dataOffset), dataOffset)
        } catch (e: Exception) {
            println("Error parsing WAV header from stream: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Read PCM samples from input stream (specifically from data chunk)
     */
    private fun readPcmFromStream(inputStream: InputStream, header: WavHeader): IntArray? {
        // Decodes the data in 8192-byte reads. A ByteBuffer carries any incomplete sample bytes
        // from one read into the next, so samples split across reads are not lost.
        return try {
            val bytesPerSample = header.bitsPerSample / 8

            println("Reading PCM data from stream: dataSize=${header.dataSize}, bytesPerSample=$bytesPerSample, readUntilEOF=${header.dataSize < 0}")

            val samples = mutableListOf<Int>()
            val buffer = ByteArray(8192) // Read in chunks
            // Extra room for an incomplete sample carried over from the previous chunk
            val byteBuffer = ByteBuffer.allocate(8192 + 4).order(ByteOrder.LITTLE_ENDIAN)
            // Flipping a new buffer sets its limit to 0, so it starts empty in read mode, and the
            // first compact() carries nothing over.
            byteBuffer.flip()
            var totalBytesRead = 0

            var bytesRead: Int

            // If dataSize is invalid (negative), read until EOF
            val shouldReadUntilEOF = header.dataSize < 0

            // Each read returns up to 8192 bytes, or -1 at EOF, which ends decoding.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // Check termination condition
                if (!shouldReadUntilEOF && totalBytesRead >= header.dataSize) {
                    // The check runs before the new bytes are decoded, so bytes read after the
                    // declared size is reached are dropped.
                    break
                }

                // Calculate how many bytes to process
                val bytesToProcess = if (shouldReadUntilEOF) {
                    bytesRead // Process all bytes read when reading until EOF
                } else {
                    if (totalBytesRead + bytesRead > header.dataSize) {
                        // Clips the final read to the declared size: with dataSize 10000, 8192
                        // bytes already counted and 8192 just read, only 1808 are decoded.
                        header.dataSize - totalBytesRead
                    } else {
                        bytesRead
                    }
                }

                // Process this chunk, keeping any incomplete sample left over from the previous one
                byteBuffer.compact()
                // The buffer has room for 8192 new bytes plus the at most 3 leftover bytes of an
                // incomplete 32-bit sample, so this put does not overflow.
                byteBuffer.put(buffer, 0, bytesToProcess)
                // flip switches back to read mode, covering the leftover bytes followed by the new
                // ones.
                byteBuffer.flip()

                // Parse samples based on bit depth
                when (header.bitsPerSample) {
                    8 -> {
                        // One byte per sample means nothing is ever carried over at 8-bit depth.
                        while (byteBuffer.hasRemaining()) {
                            val b = byteBuffer.get().toInt() and 0xFF
                            samples.add(b - 128) // Convert unsigned to signed
                        }
                    }

                    16 -> {
                        while (byteBuffer.remaining() >= 2) {
                            samples.add(byteBuffer.short.toInt())
                        }
                    }

                    24 -> {
                        // Fewer than 3 remaining bytes stay in the buffer for the next read: 8192
                        // bytes yield 2730 samples with 2 bytes carried over.
                        while (byteBuffer.remaining() >= 3) {
                            val b1 = byteBuffer.get().toInt() and 0xFF
                            val b2 = byteBuffer.get().toInt() and 0xFF
                            val b3 = byteBuffer.get().toInt() and 0xFF
                            var sample = b1 or (b2 shl 8) or (b3 shl 16)
                            // Sign extend from 24 to 32 bits
                            if (sample and 0x800000 != 0) {
                                sample = sample or 0xFF000000.toInt()
                            }
                            samples.add(sample)
                        }
                    }

                    32 -> {
                        while (byteBuffer.remaining() >= 4) {
                            samples.add(byteBuffer.int)
                        }
                    }

                    else -> {
                        println("Error: Unsupported bit depth: ${header.bitsPerSample}")
                        // The depth is only checked once bytes arrive, so a stream with no data
                        // bytes returns an empty array for any bit depth.
                        return null
                    }
                }

                // Counts every byte passed to the decoder, including any still held as an
                // incomplete sample.
                totalBytesRead += bytesToProcess
            }

            // Bytes of an incomplete final sample still in the buffer at EOF are discarded.
            val result = samples.toIntArray()
            println("Successfully read ${result.size} PCM samples from stream (total bytes: $totalBytesRead)")
            result

        } catch (e: Exception) {
            println("Error reading raw PCM data from stream: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Extract raw audio data directly from Android content URI using ENHANCED BUFFERED approach
     */
    fun extractRawAudioDataFromUriBuffered(context: Context, audioUri: Uri, targetSampleRate: Int = 16000): FloatArray? {
        // Reads the same way as extractRawAudioDataFromUri but rejects an empty decode. It picks a
        // dedicated routine for 24, 48 and 44.1 kHz to 16 kHz, and uses linear interpolation for
        // any other rate pair, including upsampling.
        return try {
            println("Loading WAV file with ENHANCED BUFFERED approach: $audioUri")
            val startTime = System.currentTimeMillis()

            // ============================================
            // STEP 1: Open stream and parse header
            // ============================================
            val inputStream = context.contentResolver.openInputStream(audioUri)
            if (inputStream == null) {
                println("Error: Could not open input stream from URI")
                return null
            }

            val headerResult = parseWavHeaderFromStream(inputStream)
            if (headerResult == null) {
                println("Error: Failed to parse WAV header from URI stream")
                inputStream.close()
                return null
            }

            val (header, dataOffset) = headerResult
            println("WAV Header from URI - Channels: ${header.channels}, SR: ${header.sampleRate}, Bits: ${header.bitsPerSample}")
            inputStream.close()

            // ============================================
            // STEP 2: Read PCM data using buffered approach
            // ============================================
            val dataStream = context.contentResolver.openInputStream(audioUri)!!
            dataStream.skip(dataOffset.toLong())

            val rawSamples = readPcmFromStream(dataStream, header)
            if (rawSamples == null) {
                println("Error: Failed to read raw PCM data from URI stream")
                dataStream.close()
                return null
            }
            dataStream.close()

            val readTime = System.currentTimeMillis()
            println("Read ${rawSamples.size} raw samples from URI stream in ${(readTime - startTime) / 1000.0} seconds")

            // ============================================
            // STEP 3: Process samples
            // ============================================
            if (rawSamples.isEmpty()) {
                // An empty decode is reported as a failure here instead of returning an empty
                // array.
                println("Error: No audio data found in file")
                return null
            }

            // Normalize to float
            val normalizedSamples = normalizeSamples(rawSamples, header.bitsPerSample)
            println("Normalized to ${normalizedSamples.size} float samples")

            // Convert to mono if needed
            val monoSamples = downmixToMono(normalizedSamples, header.channels)
            println("Converted to mono: ${monoSamples.size} samples")

            // Resample with a rate-specific method where available
            val finalAudio = if (header.sampleRate != targetSampleRate) {
                println("Enhanced resampling from ${header.sampleRate}Hz to ${targetSampleRate}Hz")
                // Branches are tested in order: Catmull-Rom for 24 kHz, the one-pole filter with
                // linear interpolation for 48 kHz, and Blackman sinc for 44.1 kHz; resampleLinear
                // handles everything else.
                when {
                    header.sampleRate == targetSampleRate -> monoSamples
                    header.sampleRate == 24000 && targetSampleRate == 16000 -> {
                        resample24kTo16k(monoSamples)
                    }
                    header.sampleRate == 48000 && targetSampleRate == 16000 -> {
                        resample48kTo16k(monoSamples)
                    }
                    header.sampleRate == 44100 && targetSampleRate == 16000 -> {
                        resample44kTo16k(monoSamples)
                    }
                    else -> resampleLinear(monoSamples, header.sampleRate, targetSampleRate)
                }
            } else {
                monoSamples
            }

            val endTime = System.currentTimeMillis()
            println("Final result with ENHANCED BUFFERING: ${finalAudio.size} samples in ${(endTime - startTime) / 1000.0} seconds")

            finalAudio

        } catch (e: Exception) {
            println("Error in extractRawAudioDataFromUriBuffered: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Extract raw audio data directly from Android content URI (OPTIMIZED VERSION)
     * Uses linear resampling for any rate change
     */
    fun extractRawAudioDataFromUriOptimized(context: Context, audioUri: Uri, targetSampleRate: Int = 16000): FloatArray? {
        // Uses the same two-stream header and data reads as extractRawAudioDataFromUri. Every rate
        // change goes through resampleLinear, with no low-pass filter before it.
        return try {
            println("Loading WAV file directly from URI (OPTIMIZED): $audioUri")
            val startTime = System.currentTimeMillis()

            // STEP 1: Read header only
            val inputStream = context.contentResolver.openInputStream(audioUri)
            if (inputStream == null) {
                println("Error: Could not open input stream from URI")
                return null
            }

            val headerResult = parseWavHeaderFromStream(inputStream)
            if (headerResult == null) {
                println("Error: Failed to parse WAV header from URI stream")
                inputStream.close()
                return null
            }

            val (header, dataOffset) = headerResult
            println("WAV Header from URI - Channels: ${header.channels}, SR: ${header.sampleRate}, Bits: ${header.bitsPerSample}")
            inputStream.close()

            // STEP 2: Read ONLY data chunk directly
            val dataStream = context.contentResolver.openInputStream(audioUri)!!
            dataStream.skip(dataOffset.toLong())

            val rawSamples = readPcmFromStream(dataStream, header)
            if (rawSamples == null) {
                println("Error: Failed to read raw PCM data from URI stream")
                dataStream.close()
                return null
            }
            dataStream.close()

            val readTime = System.currentTimeMillis()
            println("Read ${rawSamples.size} raw samples from URI stream in ${(readTime - startTime) / 1000.0} seconds")

            // Process samples
            val normalizedSamples = normalizeSamples(rawSamples, header.bitsPerSample)
            println("Normalized to ${normalizedSamples.size} float samples")

            val monoSamples = downmixToMono(normalizedSamples, header.channels)
            println("Converted to mono: ${monoSamples.size} samples")

            val finalAudio = if (header.sampleRate != targetSampleRate) {
                println("Fast resampling from ${header.sampleRate}Hz to ${targetSampleRate}Hz")
                // resampleLinear interpolates between neighbouring samples only, so no content
                // above the new Nyquist rate is attenuated first.
                resampleLinear(monoSamples, header.sampleRate, targetSampleRate)
            } else {
                monoSamples
            }

            val endTime = System.currentTimeMillis()
            println("Final result from URI (OPTIMIZED): ${finalAudio.size} samples in ${(endTime - startTime) / 1000.0} seconds")

            finalAudio

        } catch (e: Exception) {
            println("Error in extractRawAudioDataFromUriOptimized: ${e.message}")
            e.printStackTrace()
            null
        }
    }
}
