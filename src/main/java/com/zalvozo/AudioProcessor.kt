/*
 * Turns audio from assets, files, content URIs or Base64 PCM16 text into mel spectrograms through
 * the MelNative bridge. Each source has a load method that builds an AudioData (samples, sample
 * rate, name) and a process method that chains that load into computeMelSpectrogram. The Base64
 * path decodes the text, converts it to floats natively and resamples linearly in Kotlin when the
 * rates differ. The Native variant instead hands the whole Base64 string to one native call.
 * initialize must run first, since MelNative refuses mel and PCM work until initialized, and
 * failures surface as AudioProcessingException wrapping the cause.
 */
package com.zalvozo

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File

/**
 * The constructor context is only passed on to the WavAudioExtractor, so one extractor serves
 * every load call of this instance.
 */
class AudioProcessor(context: Context) {

    private val wavExtractor = WavAudioExtractor(context)

    companion object {
        // Runs when the class is initialized, so the library is loaded before any instance or
        // initialize call. MelNative loads the same library again in its own init, which the
        // loader treats as already loaded.
        init {
            try {
                System.loadLibrary("mel_extractor")
            } catch (e: UnsatisfiedLinkError) {
                throw AudioProcessingException("Native library yüklenemedi", e)
            }
        }

        // Exposed as a static method for Java callers. It must be called before any mel or PCM
        // conversion; MelNative ignores repeated calls once one has succeeded.
        @JvmStatic
        fun initialize(context: Context) {
            MelNative.initializeNative(context)
        }
    }

    /**
     * AudioData'dan mel spektrogram hesaplar
     */
    fun computeMelSpectrogram(audioData: AudioData): MelSpectrogramResult {
        try {
            // The outer array is indexed by mel band and the inner one by frame. computeMel
            // rejects an empty sample array, so an AudioData with no samples fails here.
            val melBins = MelNative.computeMel(audioData.data)
            
            // Debug bilgilerini al
            val debugTime = MelNative.getLastProcessingTimeMs()
            
            // numFrames is the length of the first band, or 0 when there are no bands.
            // processingTimeMs is the native library's timing of its last operation, not a time
            // measured in Kotlin.
            return MelSpectrogramResult(
                melSpectrogram = melBins,
                numMels = melBins.size,
                numFrames = if (melBins.isNotEmpty()) melBins[0].size else 0,
                processingTimeMs = debugTime,
                audioData = audioData,
            )
        } catch (e: Exception) {
            // Every exception is wrapped again, including AudioProcessingException from MelNative,
            // so the native-side message sits in the cause chain.
            throw AudioProcessingException("Mel spektrogramı hesaplanırken hata", e)
        }
    }

    /**
     * Assets klasöründeki WAV dosyasını yükler
     */
    fun loadWavFromAssets(fileName: String, targetSampleRate: Int = 16000): AudioData? {
        // A null from the extractor becomes a null result, not an exception. The AudioData is
        // labelled with targetSampleRate, the rate requested from the extractor.
        return try {
            val rawData = wavExtractor.extractRawAudioDataFromAssets(fileName, targetSampleRate)
            rawData?.let { AudioData(it, targetSampleRate, fileName) }
        } catch (e: Exception) {
            throw AudioProcessingException("WAV dosyası yüklenirken hata: $fileName", e)
        }
    }

    /**
     * Dosya sisteminden WAV dosyasını yükler
     */
    fun loadWavFromFile(filePath: String, targetSampleRate: Int = 16000): AudioData? {
        try {
            val file = File(filePath)
            // This throw is inside the try, so the catch below wraps it once more under the
            // generic load message.
            if (!file.exists()) {
                throw AudioProcessingException("Dosya bulunamadı: $filePath")
            }

            val rawData = wavExtractor.extractRawAudioDataFromFile(filePath, targetSampleRate)
            // Only the last path segment is kept as the name, so two files with the same name in
            // different folders look alike.
            return rawData?.let { AudioData(it, targetSampleRate, file.name) }
        } catch (e: Exception) {
            throw AudioProcessingException("WAV dosyası yüklenirken hata: $filePath", e)
        }
    }

    fun loadWavFromUri(context: Context, audioUri: Uri, targetSampleRate: Int = 16000): AudioData? {
        // Uses the context passed to this call, not the one given to the constructor, and keeps
        // the full URI string as the name.
        return try {
            val rawData =
                wavExtractor.extractRawAudioDataFromUriBuffered(context, audioUri, targetSampleRate)
            rawData?.let { AudioData(it, targetSampleRate, audioUri.toString()) }
        } catch (e: Exception) {
            throw AudioProcessingException("URI'den WAV dosyası yüklenirken hata: $audioUri", e)
        }
    }

    /**
     * Assets'teki WAV dosyasını işler ve mel spektrogram döner
     */
    fun processAudioFromAssets(
        fileName: String,
        targetSampleRate: Int = 16000
    ): MelSpectrogramResult {
        // A null load is turned into an exception here. Exceptions thrown by the load are already
        // wrapped and pass through unchanged.
        val audioData = loadWavFromAssets(fileName, targetSampleRate)
            ?: throw AudioProcessingException("Audio data yüklenemedi: $fileName")
        
        return computeMelSpectrogram(audioData)
    }

    /**
     * Dosya sisteminden WAV dosyasını işler ve mel spektrogram döner
     */
    fun processAudioFromFile(
        filePath: String,
        targetSampleRate: Int = 16000
    ): MelSpectrogramResult {
        val audioData = loadWavFromFile(filePath, targetSampleRate)
            ?: throw AudioProcessingException("Audio data yüklenemedi: $filePath")
        
        return computeMelSpectrogram(audioData)
    }

    /**
     * URI'den WAV dosyasını işler ve mel spektrogram döner
     */
    fun processAudioFromUri(
        context: Context,
        audioUri: Uri,
        targetSampleRate: Int = 16000
    ): MelSpectrogramResult {
        try {
            // Unlike the asset and file variants, this try wraps both the null-load exception and
            // any mel failure in one more layer.
            val audioData = loadWavFromUri(context, audioUri, targetSampleRate)
                ?: throw AudioProcessingException("Audio data URI'den yüklenemedi: $audioUri")

            return computeMelSpectrogram(audioData)
        } catch (e: Exception) {
            throw AudioProcessingException("URI'den audio işlenirken hata: $audioUri", e)
        }
    }

    /**
     * Base64 PCM16 data'yı AudioData'ya çevirir
     */
    fun loadAudioFromBase64PCM16(
        base64Data: String,
        sourceSampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,          // PCM16 = 2 bytes
        targetSampleRate: Int = 16000
    ): AudioData {
        try {
            // 1. Base64 decode
            val pcmBytes = Base64.decode(base64Data, Base64.DEFAULT)

            // 2. PCM16 to Float array
            val floatArray = MelNative.convertPCM16ToFloat(pcmBytes, channels)

            // 3. Resample to target sample rate if needed
            val finalFloatArray = if (sourceSampleRate != targetSampleRate) {
                // Example: 24000 Hz to 16000 Hz gives a ratio of 1.5, so 48000 converted samples
                // become 32000 output samples.
                resampleAudio(floatArray, sourceSampleRate, targetSampleRate)
            } else {
                floatArray
            }

            return AudioData(finalFloatArray, targetSampleRate, "base64_pcm16_data")

        } catch (e: Exception) {
            throw AudioProcessingException("Base64 PCM16 data işlenirken hata", e)
        }
    }

    /**
     * Simple linear resampling
     */
    private fun resampleAudio(
        audioData: FloatArray,
        sourceSampleRate: Int,
        targetSampleRate: Int
    ): FloatArray {
        // Values above 1 downsample and values below 1 upsample; each output sample i reads the
        // source at position i * ratio.
        val ratio = sourceSampleRate.toDouble() / targetSampleRate.toDouble()
        // Truncation drops a final partial sample. Example: 24001 samples at ratio 1.5 give
        // 16000.67, so 16000 outputs.
        val outputSize = (audioData.size / ratio).toInt()
        val outputData = FloatArray(outputSize)

        for (i in 0 until outputSize) {
            // Example with ratio 1.5: i = 3 maps to 4.5, so sourceIndex is 4, the fraction is 0.5,
            // and the output is the midpoint of samples 4 and 5.
            val sourceIndex = (i * ratio).toInt()
            // Clamping pairs the last source sample with itself, so no read goes past the end.
            val nextIndex = minOf(sourceIndex + 1, audioData.size - 1)

            // Linear interpolation
            val fraction = ((i * ratio) - sourceIndex).toFloat()
            if (sourceIndex < audioData.size) {
                outputData[i] = audioData[sourceIndex] + fraction * (audioData[nextIndex] - audioData[sourceIndex])
            }
        }

        return outputData
    }

    /**
     * Base64 PCM16 data'yı mel spektrogramına çevirir
     */
    fun processAudioFromBase64PCM16(
        base64Data: String,
        sourceSampleRate: Int = 24000,
        channels: Int = 1,
        sampleWidth: Int = 2,
        targetSampleRate: Int = 16000
    ): MelSpectrogramResult {
        val audioData = loadAudioFromBase64PCM16(
            base64Data,
            sourceSampleRate,
            channels,
            sampleWidth,
            targetSampleRate
        )

        return computeMelSpectrogram(audioData)
    }

    /**
     * Base64 PCM16 data'yı mel spektrogramına çevirir (Native pipeline)
     */
    fun processAudioFromBase64PCM16Native(
        base64Data: String,
        sourceSampleRate: Int = 24000,
        channels: Int = 1,
        targetSampleRate: Int = 16000
    ): MelSpectrogramResult {
        try {
            // The time is wall-clock time measured around the single native call, unlike
            // computeMelSpectrogram, which reads the native library's own timer.
            val startTime = System.currentTimeMillis()
            
            // Tek native çağrısı ile tüm pipeline çalışır
            val melBins = MelNative.processBase64PCM16ToMel(
                base64Data, 
                sourceSampleRate, 
                channels, 
                targetSampleRate
            )
            
            val endTime = System.currentTimeMillis()
            val processingTime = endTime - startTime
            
            // AudioData - sadece metadata için
            val audioMetadata = AudioData(
                data = FloatArray(0),
                sampleRate = targetSampleRate,
                fileName = "base64_pcm16_native"
            )
            
            // The attached AudioData carries only the rate and a fixed name; its sample array is
            // empty because the samples never reach Kotlin.
            return MelSpectrogramResult(
                melSpectrogram = melBins,
                numMels = melBins.size,
                numFrames = if (melBins.isNotEmpty()) melBins[0].size else 0,
                processingTimeMs = processingTime,
                audioData = audioMetadata,
            )
            
        } catch (e: Exception) {
            throw AudioProcessingException("Native Base64 PCM16 to Mel pipeline hatası", e)
        }
    }

}
