/*
 * Kotlin front for the mel_extractor native library: it loads the library when the object is first
 * used, records the load and initialize status, and guards every external call. Mel computation,
 * PCM conversion and the Base64 pipeline need both a loaded and an initialized library, plus
 * simple input checks. Timing, parameter queries and the debug and export switches need only the
 * loaded library. Each public method calls its private external counterpart and wraps any
 * exception in AudioProcessingException.
 */
package com.zalvozo

import android.content.Context

/**
 * A singleton, so the status flags below are shared by every AudioProcessor in the process.
 */
object MelNative {
    
    /**
     * Becomes true only after initializeNativeInternal returns normally and is never reset.
     */
    private var initialized = false
    private var libraryLoaded = false
    
    init {
        try {
            // If loading fails, the throw leaves the object uninitialized, so the flag is true
            // whenever the object can be used.
            System.loadLibrary("mel_extractor")
            libraryLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            libraryLoaded = false
            throw AudioProcessingException("Native library 'mel_extractor' yüklenemedi", e)
        }
    }

    /**
     * Uygulama başlangıcında bir kez çağır
     */
    fun initializeNative(context: Context) {
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş, initialize edilemez")
        }
        
        // Repeated calls after a success do nothing. If the native call throws, the flag stays
        // false, so a later call tries again.
        if (!initialized) {
            try {
                initializeNativeInternal(context)
                initialized = true
            } catch (e: Exception) {
                throw AudioProcessingException("Native library initialize edilemedi", e)
            }
        }
    }
    
    /**
     * Float array olarak audio data ile mel spektrogram hesapla
     */
    fun computeMel(wav: FloatArray): Array<FloatArray> {
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        if (!initialized) {
            throw AudioProcessingException("Native library initialize edilmemiş. Önce initializeNative() çağırın.")
        }
        
        // An empty array is rejected before the native call, so the native side always gets at
        // least one sample.
        if (wav.isEmpty()) {
            throw AudioProcessingException("Boş audio verisi")
        }
        
        try {
            return computeMelInternal(wav)
        } catch (e: Exception) {
            throw AudioProcessingException("Mel spektrogramı hesaplanırken hata", e)
        }
    }
    
    /**
     * PCM16 data'yı Float array'e çevir
     */
    fun convertPCM16ToFloat(pcmBytes: ByteArray, channels: Int = 1): FloatArray {
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        if (!initialized) {
            throw AudioProcessingException("Native library initialize edilmemiş. Önce initializeNative() çağırın.")
        }
        
        if (pcmBytes.isEmpty()) {
            throw AudioProcessingException("Boş PCM data")
        }
        
        // Each 16-bit sample takes two bytes, so 1000 bytes is 500 samples and 1001 bytes is
        // refused.
        if (pcmBytes.size % 2 != 0) {
            throw AudioProcessingException("PCM16 data uzunluğu çift olmalı (16-bit = 2 byte)")
        }
        
        // Only mono and stereo pass; any other channel count is refused before reaching native
        // code.
        if (channels < 1 || channels > 2) {
            throw AudioProcessingException("Desteklenmeyen kanal sayısı: $channels (1 veya 2 olmalı)")
        }
        
        try {
            return convertPCM16ToFloatInternal(pcmBytes, channels)
        } catch (e: Exception) {
            throw AudioProcessingException("PCM16 to Float conversion hatası", e)
        }
    }
    
    /**
     * Base64 PCM16 data'yı direkt olarak mel spektrogramına çevir
     * Tüm processing tek native call'da yapılır
     */
    fun processBase64PCM16ToMel(
        base64Data: String,
        sourceSampleRate: Int = 24000,
        channels: Int = 1,
        targetSampleRate: Int = 16000
    ): Array<FloatArray> {
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        if (!initialized) {
            throw AudioProcessingException("Native library initialize edilmemiş. Önce initializeNative() çağırın.")
        }
        
        // Only emptiness is checked here; whether the text is valid Base64 is left to the native
        // side.
        if (base64Data.isEmpty()) {
            throw AudioProcessingException("Boş Base64 data")
        }
        
        try {
            return processBase64PCM16ToMelInternal(base64Data, sourceSampleRate, channels, targetSampleRate)
        } catch (e: Exception) {
            throw AudioProcessingException("Base64 PCM16 to Mel conversion hatası", e)
        }
    }
    
    /**
     * Son işlemin süresini al (milisaniye)
     */
    fun getLastProcessingTimeMs(): Long {
        // Needs no initialize call, so it can run before initializeNative, reading whatever the
        // native library reports.
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        try {
            return getLastProcessingTimeMsInternal()
        } catch (e: Exception) {
            throw AudioProcessingException("Processing time alınırken hata", e)
        }
    }
    
    /**
     * Audio processing parametrelerini al
     * @return [sampleRate, melBands, frameLength, hopLength, nFFT, powerMode, useHTK]
     */
    fun getAudioProcessingInfo(): AudioProcessingInfo {
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        try {
            // This depends on the native array order. An array shorter than 5 fails on indexing
            // and is wrapped as AudioProcessingException. powerMode and useHTK (5, 6) have no
            // field, and the 55-7600 Hz mel range is fixed in the native library.
            val params = getAudioProcessingInfoInternal()
            // Indices 0 to 4 map in order to sample rate, mel count, window length, hop length and
            // FFT size.
            return AudioProcessingInfo(
                sampleRate = params[0],
                numMels = params[1],
                winLength = params[2],
                hopLength = params[3],
                nFft = params[4],
                fMin = 55.0,
                fMax = 7600.0
            )
        } catch (e: Exception) {
            throw AudioProcessingException("Audio processing info alınırken hata", e)
        }
    }
    
    /**
     * Debug mode'u ayarla
     */
    fun setDebugMode(enabled: Boolean) {
        // Needs only the loaded library, so debug mode can be set before initializeNative.
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        try {
            setDebugModeInternal(enabled)
        } catch (e: Exception) {
            throw AudioProcessingException("Debug mode ayarlanırken hata", e)
        }
    }
    
    /**
     * Ara pipeline adımlarını export etmeyi ayarla
     * @param enabled true ise tüm ara adımlar export edilir
     */
    fun setExportIntermediateSteps(enabled: Boolean) {
        // Like setDebugMode, this works before initialization; when the native side reads the flag
        // is decided there.
        if (!libraryLoaded) {
            throw AudioProcessingException("Native library yüklenmemiş")
        }
        
        try {
            setExportIntermediateStepsInternal(enabled)
        } catch (e: Exception) {
            throw AudioProcessingException("Export intermediate steps ayarlanırken hata", e)
        }
    }
    
    /**
     * Native library durumunu kontrol et
     */
    fun isLibraryLoaded(): Boolean = libraryLoaded
    
    /**
     * Native initialize durumunu kontrol et
     */
    fun isInitialized(): Boolean = initialized
    
    /**
     * Private native method declarations
     */
    @JvmStatic
    private external fun computeMelInternal(wav: FloatArray): Array<FloatArray>
    
    @JvmStatic
    private external fun convertPCM16ToFloatInternal(pcmBytes: ByteArray, numChannels: Int): FloatArray
    
    @JvmStatic
    private external fun processBase64PCM16ToMelInternal(
        base64Data: String,
        sourceSampleRate: Int,
        channels: Int,
        targetSampleRate: Int
    ): Array<FloatArray>
    
    @JvmStatic
    private external fun getLastProcessingTimeMsInternal(): Long

    @JvmStatic
    private external fun getAudioProcessingInfoInternal(): IntArray
    
    @JvmStatic
    private external fun setDebugModeInternal(enabled: Boolean)
    
    @JvmStatic
    private external fun setExportIntermediateStepsInternal(enabled: Boolean)
    
    /**
     * Receives the Context given to initializeNative; only a normal return marks the object
     * initialized.
     */
    @JvmStatic
    private external fun initializeNativeInternal(context: Context)
}
