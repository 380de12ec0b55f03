/*
 * Returns a mel spectrogram for an asset path, either reused from the manager's cache or produced
 * by the manager's audio processor, and in both cases makes it the manager's current mel data.
 * Errors are never thrown to the caller. Any failure during lookup, processing or caching comes
 * back as Result.failure.
 */
package app.audio.sync

import com.dorlania.lipsyncher.audio.MelDataManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.zalvozo.MelSpectrogramResult

/**
 * Loads the mel spectrogram for an asset path and caches the result on the manager, keyed by path and
 * sample rate.
 */
internal class LoadMelSpectrogram(
    private val manager: MelDataManager,
    private val audioPath: String,
    private val sampleRate: Int
) {
    /**
     * The key joins path and rate with an underscore. For example, "voice.wav" at 16000 becomes
     * "voice.wav_16000". A hit returns before the processor is called. A miss processes, stores
     * and returns.
     */
    operator fun invoke(): Result<MelSpectrogramResult> {
        return try {
            LipsyncLogger.i(MelDataManager.TAG, "=== LOADING MEL SPECTROGRAM START ===")
            LipsyncLogger.i(MelDataManager.TAG, "Audio path: $audioPath")
            LipsyncLogger.i(MelDataManager.TAG, "Sample rate: $sampleRate")

            // Check cache first; the key holds the sample rate, so another rate is processed anew
            val cacheKey = "${audioPath}_$sampleRate"
            // A null from get counts as a miss, and the code falls through to full processing.
            val cachedData = manager.melDataCache.get(cacheKey)
            if (cachedData != null) {
                LipsyncLogger.i(MelDataManager.TAG, "Using cached mel data for: $audioPath")
                // A cache hit must still update currentMelData; without this, the manager would
                // keep pointing at whatever was loaded before.
                manager.currentMelData = cachedData
                LipsyncLogger.i(MelDataManager.TAG, "=== LOADING MEL SPECTROGRAM SUCCESS (CACHED) ===")
                return Result.success(cachedData)
            }

            LipsyncLogger.i(MelDataManager.TAG, "No cached data found, processing audio file...")
            LipsyncLogger.i(MelDataManager.TAG, "About to call audioProcessor.processAudioFromAssets()...")

            // Process audio to generate mel spectrogram
            val result = manager.audioProcessor.processAudioFromAssets(audioPath, sampleRate)

            LipsyncLogger.i(MelDataManager.TAG, "audioProcessor.processAudioFromAssets() completed")
            LipsyncLogger.i(MelDataManager.TAG, "Result - Mel frames: ${result.numFrames}, Mels: ${result.numMels}")
            LipsyncLogger.i(MelDataManager.TAG, "Processing time: ${result.processingTimeMs}ms")

            // Cache the result
            manager.melDataCache.put(cacheKey, result)
            // The result enters the cache before it becomes current. If processing throws, neither
            // the cache nor currentMelData is changed.
            manager.currentMelData = result

            LipsyncLogger.i(MelDataManager.TAG, "Mel data cached and set as current")
            LipsyncLogger.i(MelDataManager.TAG, "=== LOADING MEL SPECTROGRAM SUCCESS ===")
            Result.success(result)

        } catch (e: Exception) {
            // The type, message and stack trace are logged. The exception is then wrapped in
            // Result.failure and not rethrown, so the caller decides how to react.
            LipsyncLogger.e(MelDataManager.TAG, "CRITICAL ERROR: Failed to load mel spectrogram", e)
            LipsyncLogger.e(MelDataManager.TAG, "Audio path: $audioPath")
            LipsyncLogger.e(MelDataManager.TAG, "Exception type: ${e::class.java.simpleName}")
            LipsyncLogger.e(MelDataManager.TAG, "Exception message: ${e.message}")
            LipsyncLogger.e(MelDataManager.TAG, "Stack trace: ${e.stackTraceToString()}")
            LipsyncLogger.e(MelDataManager.TAG, "=== LOADING MEL SPECTROGRAM FAILED ===")
            Result.failure(e)
        }
    }
}
