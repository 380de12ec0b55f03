package app.audio.sync

import com.dorlania.lipsyncher.audio.MelDataManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.zalvozo.MelSpectrogramResult
import java.security.MessageDigest

/**
 * Base64 PCM16 → Mel spectrogram loader.
 *
 * Takes base64-encoded PCM16 data, has the manager's audio processor turn it
 * into a mel spectrogram, stores the result in the manager's mel cache and
 * makes it the current mel data.
 *
 * Results are cached under a key built from the base64 string's digest, the
 * source format and the target sample rate, so repeated payloads skip reprocessing.
 */
internal class Base64MelLoader(
    private val manager: MelDataManager,
    private val base64Data: String,
    private val sampleRate: Int,
    private val channels: Int,
    private val bytesPerSample: Int,
    private val targetRate: Int
) {
    /**
     * Each call returns the cached entry or a freshly processed one, and it becomes
     * currentMelData. Any Exception becomes Result.failure instead of propagating.
     */
    suspend fun load(): Result<MelSpectrogramResult> {
        return try {
            LipsyncLogger.i(manager.TAG, "=== LOADING MEL SPECTROGRAM FROM BASE64 PCM16 START ===")
            LipsyncLogger.i(manager.TAG, "Base64 data length: ${base64Data.length} chars")
            LipsyncLogger.i(manager.TAG, "Source: ${sampleRate}Hz, ${channels}ch, ${bytesPerSample}bytes")
            LipsyncLogger.i(manager.TAG, "Target: ${targetRate}Hz")

            // Total time covers the cache lookup as well as the processing.
            val totalStartTime = System.currentTimeMillis()

            // Cache key uses a SHA-256 digest of the base64 string instead of the full
            // string, together with the source format and the target sample rate.
            val digest = MessageDigest.getInstance("SHA-256").digest(base64Data.toByteArray())
            val cacheKey = "base64_pcm16_${digest.joinToString("") { "%02x".format(it) }}_${sampleRate}_${channels}_${bytesPerSample}_${targetRate}"
            // A cache hit needs the same payload, rates, channel count and sample width, e.g. a key
            // ending "_44100_1_2_16000".
            manager.melDataCache[cacheKey]?.let { cachedData ->
                LipsyncLogger.i(manager.TAG, "Using cached mel data for base64 PCM16")
                manager.currentMelData = cachedData
                LipsyncLogger.i(manager.TAG, "=== LOADING MEL SPECTROGRAM FROM BASE64 PCM16 SUCCESS (CACHED) ===")
                // This return exits load() from inside let and skips the processing below.
                return Result.success(cachedData)
            }

            LipsyncLogger.i(manager.TAG, "No cached data found, processing base64 PCM16...")
            LipsyncLogger.i(manager.TAG, "About to call audioProcessor.processAudioFromBase64PCM16()...")

            // The audio processor turns the PCM16 payload into a mel spectrogram
            // at the target sample rate.
            val processingStartTime = System.currentTimeMillis()
            // If this throws, neither the cache nor currentMelData is touched.
            val result = manager.audioProcessor.processAudioFromBase64PCM16(
                base64Data, sampleRate, channels, bytesPerSample, targetRate
            )
            val processingTime = System.currentTimeMillis() - processingStartTime

            LipsyncLogger.i(manager.TAG, "Base64 processing time: ${processingTime}ms")
            LipsyncLogger.i(manager.TAG, "audioProcessor.processAudioFromBase64PCM16() completed")
            LipsyncLogger.i(manager.TAG, "Result - Mel frames: ${result.numFrames}, Mels: ${result.numMels}")
            LipsyncLogger.i(manager.TAG, "Audio duration: ${result.audioData.durationSeconds}s")
            LipsyncLogger.i(manager.TAG, "Processing time: ${result.processingTimeMs}ms")

            // The result is stored only after processing succeeded. Later calls with an equal key
            // get this same object back.
            manager.melDataCache[cacheKey] = result
            manager.currentMelData = result

            val totalProcessingTime = System.currentTimeMillis() - totalStartTime
            // The milliseconds are shown as seconds, e.g. 2350 ms logs 2.35.
            LipsyncLogger.i(manager.TAG, "Total base64 PCM16 processing time: ${totalProcessingTime / 1000.0} seconds")

            LipsyncLogger.i(manager.TAG, "=== LOADING MEL SPECTROGRAM FROM BASE64 PCM16 SUCCESS ===")
            Result.success(result)
        } catch (e: Exception) {
            LipsyncLogger.e(manager.TAG, "CRITICAL ERROR: Failed to load mel spectrogram from base64 PCM16", e)
            LipsyncLogger.e(manager.TAG, "Base64 data length: ${base64Data.length}")
            LipsyncLogger.e(manager.TAG, "Exception type: ${e.javaClass.simpleName}")
            LipsyncLogger.e(manager.TAG, "Exception message: ${e.message}")
            LipsyncLogger.e(manager.TAG, "Stack trace: ${e.stackTraceToString()}")
            LipsyncLogger.e(manager.TAG, "=== LOADING MEL SPECTROGRAM FROM BASE64 PCM16 FAILED ===")
            Result.failure(e)
        }
    }
}
