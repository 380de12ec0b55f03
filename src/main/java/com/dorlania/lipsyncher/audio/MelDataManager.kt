package com.dorlania.lipsyncher.audio

import android.content.Context
import android.net.Uri
import app.audio.sync.Base64MelLoader
import app.audio.sync.LoadMelSpectrogram
import app.audio.sync.UriMelLoader
import com.zalvozo.AudioProcessor
import com.zalvozo.MelSpectrogramResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mel Data Manager
 *
 * Loads mel spectrograms from assets, URIs and base64 PCM16 through [AudioProcessor],
 * caches them by source and keeps the most recent one as [currentMelData].
 * Construction loads and initializes the native mel library; when the library is missing it
 * throws ExceptionInInitializerError, whose cause is [com.zalvozo.AudioProcessingException].
 */
class MelDataManager(context: Context) {
    companion object {
        const val TAG = "MelDataManager"
    }

    val TAG: String get() = Companion.TAG

    val audioProcessor = AudioProcessor(context)

    /** Touched from Dispatchers.IO, so a concurrent map. */
    val melDataCache: MutableMap<String, MelSpectrogramResult> = ConcurrentHashMap()

    @Volatile
    var currentMelData: MelSpectrogramResult? = null

    init {
        // Every mel call fails until the native side is initialized.
        AudioProcessor.initialize(context)
    }

    /**
     * Load the mel spectrogram of a WAV asset, resampled to [sampleRate].
     */
    suspend fun loadMelSpectrogram(audioPath: String, sampleRate: Int = 16000): Result<MelSpectrogramResult> =
        withContext(Dispatchers.IO) { LoadMelSpectrogram(this@MelDataManager, audioPath, sampleRate)() }

    /**
     * Load the mel spectrogram of a WAV behind a file:// or content:// URI.
     */
    suspend fun loadMelSpectrogramFromUri(context: Context, uri: Uri, targetRate: Int = 16000): Result<MelSpectrogramResult> =
        withContext(Dispatchers.IO) { UriMelLoader(this@MelDataManager, uri, context, targetRate).load() }

    /**
     * Load the mel spectrogram of base64-encoded PCM16 data.
     */
    suspend fun loadMelSpectrogramFromBase64PCM16(
        base64: String,
        sampleRate: Int,
        channels: Int,
        bytesPerSample: Int,
        targetRate: Int = 16000
    ): Result<MelSpectrogramResult> = withContext(Dispatchers.IO) {
        Base64MelLoader(this@MelDataManager, base64, sampleRate, channels, bytesPerSample, targetRate).load()
    }
}
