package app.audio.sync

import android.content.Context
import android.net.Uri
import com.dorlania.lipsyncher.audio.MelDataManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.zalvozo.MelSpectrogramResult

/**
 * URI → Mel spectrogram loader.
 *
 * Loads mel data for the media a URI points to.
 *
 * Caching is keyed by the URI string, so repeated requests for the same
 * URI return the cached mel data without reprocessing.
 *
 * @param targetRate Target sample rate for audio processing.
 */
internal class UriMelLoader(
    private val manager: MelDataManager,
    private val uri: Uri,
    private val context: Context,
    private val targetRate: Int
) {
    suspend fun load(): Result<MelSpectrogramResult> {
        return try {
            LipsyncLogger.d(manager.TAG, "Loading mel spectrogram from URI: $uri")
            val startTime = System.currentTimeMillis()

            // URI string as cache key.
            val cacheKey = uri.toString()
            // On a hit, currentMelData is replaced and the processor is not called.
            manager.melDataCache[cacheKey]?.let { cachedData ->
                LipsyncLogger.d(manager.TAG, "Using cached mel data for URI: $cacheKey")
                manager.currentMelData = cachedData
                return Result.success(cachedData)
            }

            // The audio processor reads the URI through the context and
            // produces the mel spectrogram.
            val result = manager.audioProcessor.processAudioFromUri(context, uri, targetRate)
            // Both fields are written only after processing succeeds. A failure leaves the
            // previous currentMelData in place.
            manager.currentMelData = result
            manager.melDataCache[cacheKey] = result

            val totalTime = System.currentTimeMillis() - startTime
            LipsyncLogger.d(manager.TAG, "Mel spectrogram loaded from URI: ${result.numMels}x${result.numFrames}, duration: ${result.audioData.durationSeconds}s")
            // The milliseconds are shown as seconds, e.g. 1500 ms logs 1.5.
            LipsyncLogger.d(manager.TAG, "Total URI processing time: ${totalTime / 1000.0} seconds")

            Result.success(result)
        } catch (e: Exception) {
            LipsyncLogger.e(manager.TAG, "Error loading mel spectrogram from URI", e)
            Result.failure(e)
        }
    }
}
