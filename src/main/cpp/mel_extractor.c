/*
 * mel_extractor: the native side of com.zalvozo.MelNative.
 *
 * Mel spectrogram of 16 kHz mono audio, as the Wav2Lip audio front end computes it:
 * pre-emphasis 0.97, STFT with n_fft = window = 800 (periodic Hann), hop 200, centred with
 * reflect padding, magnitude, 80 Slaney mel bands from 55 to 7600 Hz,
 * 20*log10(max(1e-5, mel)) - 20, normalised to [-4, 4]. Output is float[80][1 + N / 200].
 * Plus PCM16 to float (stereo averaged to mono) and base64 PCM16 to mel with resampling.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SAMPLE_RATE 16000
#define N_FFT 800
#define WIN_LENGTH 800
#define HOP 200
#define N_MELS 80
#define N_BINS (N_FFT / 2 + 1)
#define F_MIN 55.0
#define F_MAX 7600.0
#define PREEMPHASIS 0.97f
#define MIN_LEVEL_DB (-100.0f)
#define REF_LEVEL_DB 20.0f
#define MAX_ABS_VALUE 4.0f

static float hann[WIN_LENGTH];
static float cos_table[N_FFT];
static float sin_table[N_FFT];
/* Mel filterbank, each band stored as its non-zero range of FFT bins. */
static float mel_weights[N_MELS][N_BINS];
static int mel_lo[N_MELS], mel_hi[N_MELS];

static pthread_once_t init_once = PTHREAD_ONCE_INIT;
static volatile long long last_processing_ms = 0;
static volatile int debug_mode = 0;
static volatile int export_steps = 0;

static double hz_to_mel(double hz) {
    const double f_sp = 200.0 / 3.0, min_log_hz = 1000.0, min_log_mel = min_log_hz / f_sp;
    const double logstep = log(6.4) / 27.0;
    return hz < min_log_hz ? hz / f_sp : min_log_mel + log(hz / min_log_hz) / logstep;
}

static double mel_to_hz(double mel) {
    const double f_sp = 200.0 / 3.0, min_log_hz = 1000.0, min_log_mel = min_log_hz / f_sp;
    const double logstep = log(6.4) / 27.0;
    return mel < min_log_mel ? mel * f_sp : min_log_hz * exp(logstep * (mel - min_log_mel));
}

static void init_tables(void) {
    for (int i = 0; i < WIN_LENGTH; i++) hann[i] = (float) (0.5 - 0.5 * cos(2.0 * M_PI * i / WIN_LENGTH));
    for (int i = 0; i < N_FFT; i++) {
        cos_table[i] = (float) cos(2.0 * M_PI * i / N_FFT);
        sin_table[i] = (float) sin(2.0 * M_PI * i / N_FFT);
    }
    double mel_f[N_MELS + 2];
    double mel_min = hz_to_mel(F_MIN), mel_max = hz_to_mel(F_MAX);
    for (int i = 0; i < N_MELS + 2; i++) mel_f[i] = mel_to_hz(mel_min + (mel_max - mel_min) * i / (N_MELS + 1));
    for (int m = 0; m < N_MELS; m++) {
        double enorm = 2.0 / (mel_f[m + 2] - mel_f[m]);
        mel_lo[m] = N_BINS;
        mel_hi[m] = 0;
        for (int k = 0; k < N_BINS; k++) {
            double f = (double) k * SAMPLE_RATE / N_FFT;
            double lower = (f - mel_f[m]) / (mel_f[m + 1] - mel_f[m]);
            double upper = (mel_f[m + 2] - f) / (mel_f[m + 2] - mel_f[m + 1]);
            double w = fmax(0.0, fmin(lower, upper)) * enorm;
            mel_weights[m][k] = (float) w;
            if (w > 0.0) {
                if (k < mel_lo[m]) mel_lo[m] = k;
                mel_hi[m] = k + 1;
            }
        }
    }
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void throw_java(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static void export_stats(const char *step, const float *v, size_t n) {
    if (!export_steps || n == 0) return;
    float lo = v[0], hi = v[0];
    double sum = 0.0;
    for (size_t i = 0; i < n; i++) {
        if (v[i] < lo) lo = v[i];
        if (v[i] > hi) hi = v[i];
        sum += v[i];
    }
    fprintf(stderr, "mel_extractor: %s n=%zu min=%f max=%f mean=%f\n", step, n, lo, hi, sum / n);
}

/* Sample p of the centred signal: reflect padding of n_fft/2, zero where reflection runs out. */
static float padded_sample(const float *y, long n, long p) {
    long i = p - N_FFT / 2;
    if (i < 0) i = -i;
    if (i >= n) i = 2 * (n - 1) - i;
    return (i >= 0 && i < n) ? y[i] : 0.0f;
}

/* Mel of n samples into out (row-major [N_MELS][frames]); returns frames, or -1 without memory. */
static long compute_mel(const float *wav, long n, float **out) {
    long frames = 1 + n / HOP;
    float *y = malloc(sizeof(float) * (size_t) n);
    float *mel = malloc(sizeof(float) * (size_t) N_MELS * (size_t) frames);
    float *mag = malloc(sizeof(float) * (size_t) N_BINS * (size_t) frames);
    if (y == NULL || mel == NULL || mag == NULL) {
        free(y); free(mel); free(mag);
        return -1;
    }
    y[0] = wav[0];
    for (long i = 1; i < n; i++) y[i] = wav[i] - PREEMPHASIS * wav[i - 1];
    export_stats("preemphasis", y, (size_t) n);

    float frame[N_FFT];
    for (long t = 0; t < frames; t++) {
        for (int j = 0; j < N_FFT; j++) frame[j] = padded_sample(y, n, t * HOP + j) * hann[j];
        for (int k = 0; k < N_BINS; k++) {
            float re = 0.0f, im = 0.0f;
            int idx = 0;
            for (int j = 0; j < N_FFT; j++) {
                re += frame[j] * cos_table[idx];
                im -= frame[j] * sin_table[idx];
                idx += k;
                if (idx >= N_FFT) idx -= N_FFT;
            }
            mag[(size_t) t * N_BINS + k] = sqrtf(re * re + im * im);
        }
    }
    export_stats("magnitude", mag, (size_t) N_BINS * (size_t) frames);

    for (int m = 0; m < N_MELS; m++) {
        for (long t = 0; t < frames; t++) {
            const float *col = mag + (size_t) t * N_BINS;
            float s = 0.0f;
            for (int k = mel_lo[m]; k < mel_hi[m]; k++) s += mel_weights[m][k] * col[k];
            mel[(size_t) m * frames + t] = s;
        }
    }
    export_stats("mel", mel, (size_t) N_MELS * (size_t) frames);

    for (size_t i = 0; i < (size_t) N_MELS * (size_t) frames; i++) {
        float db = 20.0f * log10f(fmaxf(1e-5f, mel[i])) - REF_LEVEL_DB;
        float v = 2.0f * MAX_ABS_VALUE * ((db - MIN_LEVEL_DB) / -MIN_LEVEL_DB) - MAX_ABS_VALUE;
        mel[i] = fminf(MAX_ABS_VALUE, fmaxf(-MAX_ABS_VALUE, v));
    }
    export_stats("normalized", mel, (size_t) N_MELS * (size_t) frames);

    free(y);
    free(mag);
    *out = mel;
    return frames;
}

/* float[N_MELS][frames] from a row-major buffer; frees the buffer. */
static jobjectArray to_java_mel(JNIEnv *env, float *mel, long frames) {
    jclass float_array = (*env)->FindClass(env, "[F");
    jobjectArray rows = float_array ? (*env)->NewObjectArray(env, N_MELS, float_array, NULL) : NULL;
    for (int m = 0; rows != NULL && m < N_MELS; m++) {
        jfloatArray row = (*env)->NewFloatArray(env, (jsize) frames);
        if (row == NULL) { rows = NULL; break; }
        (*env)->SetFloatArrayRegion(env, row, 0, (jsize) frames, mel + (size_t) m * frames);
        (*env)->SetObjectArrayElement(env, rows, m, row);
        (*env)->DeleteLocalRef(env, row);
    }
    free(mel);
    return rows;
}

static jobjectArray mel_to_java(JNIEnv *env, const float *wav, long n, long long start) {
    if (n <= 0) {
        throw_java(env, "java/lang/IllegalArgumentException", "empty audio");
        return NULL;
    }
    float *mel = NULL;
    long frames = compute_mel(wav, n, &mel);
    if (frames < 0) {
        throw_java(env, "java/lang/OutOfMemoryError", "mel_extractor: out of memory");
        return NULL;
    }
    jobjectArray result = to_java_mel(env, mel, frames);
    last_processing_ms = now_ms() - start;
    if (debug_mode) {
        fprintf(stderr, "mel_extractor: %ld samples -> %dx%ld mel in %lld ms\n", n, N_MELS, frames, last_processing_ms);
    }
    return result;
}

/* Little-endian PCM16 to float, channels averaged to mono; returns frame count. */
static long pcm16_to_mono(const unsigned char *bytes, long len, int channels, float *out) {
    long frames = len / (2L * channels);
    for (long i = 0; i < frames; i++) {
        float sum = 0.0f;
        for (int c = 0; c < channels; c++) {
            const unsigned char *p = bytes + 2 * (i * channels + c);
            sum += (float) (short) (p[0] | (p[1] << 8)) / 32768.0f;
        }
        out[i] = sum / channels;
    }
    return frames;
}

static int b64_value(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Standard base64; characters outside the alphabet (line breaks) are skipped, '=' ends it. */
static long base64_decode(const char *in, size_t len, unsigned char *out) {
    long n = 0;
    unsigned int acc = 0;
    int bits = 0;
    for (size_t i = 0; i < len && in[i] != '='; i++) {
        int v = b64_value((unsigned char) in[i]);
        if (v < 0) continue;
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char) ((acc >> bits) & 0xFF);
        }
    }
    return n;
}

JNIEXPORT void JNICALL
Java_com_zalvozo_MelNative_initializeNativeInternal(JNIEnv *env, jclass clazz, jobject context) {
    (void) env; (void) clazz; (void) context;
    pthread_once(&init_once, init_tables);
}

JNIEXPORT jobjectArray JNICALL
Java_com_zalvozo_MelNative_computeMelInternal(JNIEnv *env, jclass clazz, jfloatArray wav) {
    (void) clazz;
    long long start = now_ms();
    pthread_once(&init_once, init_tables);
    if (wav == NULL) {
        throw_java(env, "java/lang/IllegalArgumentException", "null audio");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, wav);
    jfloat *samples = (*env)->GetFloatArrayElements(env, wav, NULL);
    if (samples == NULL) return NULL;
    jobjectArray result = mel_to_java(env, samples, n, start);
    (*env)->ReleaseFloatArrayElements(env, wav, samples, JNI_ABORT);
    return result;
}

JNIEXPORT jfloatArray JNICALL
Java_com_zalvozo_MelNative_convertPCM16ToFloatInternal(JNIEnv *env, jclass clazz, jbyteArray pcm, jint channels) {
    (void) clazz;
    if (pcm == NULL || channels < 1) {
        throw_java(env, "java/lang/IllegalArgumentException", "bad PCM16 input");
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, pcm);
    long frames = len / (2L * channels);
    float *out = malloc(sizeof(float) * (size_t) (frames > 0 ? frames : 1));
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (bytes == NULL) {
        free(out);
        return NULL;
    }
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
        throw_java(env, "java/lang/OutOfMemoryError", "mel_extractor: out of memory");
        return NULL;
    }
    pcm16_to_mono((const unsigned char *) bytes, len, channels, out);
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, (jsize) frames);
    if (result != NULL) (*env)->SetFloatArrayRegion(env, result, 0, (jsize) frames, out);
    free(out);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_zalvozo_MelNative_processBase64PCM16ToMelInternal(JNIEnv *env, jclass clazz, jstring base64,
                                                            jint source_rate, jint channels, jint target_rate) {
    (void) clazz;
    long long start = now_ms();
    pthread_once(&init_once, init_tables);
    if (base64 == NULL || channels < 1 || source_rate <= 0 || target_rate <= 0) {
        throw_java(env, "java/lang/IllegalArgumentException", "bad base64 PCM16 input");
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, base64, NULL);
    if (text == NULL) return NULL;
    size_t text_len = strlen(text);
    unsigned char *bytes = malloc(text_len / 4 * 3 + 3);
    float *mono = malloc(sizeof(float) * (text_len / 4 * 3 / 2 + 2));
    if (bytes == NULL || mono == NULL) {
        free(bytes); free(mono);
        (*env)->ReleaseStringUTFChars(env, base64, text);
        throw_java(env, "java/lang/OutOfMemoryError", "mel_extractor: out of memory");
        return NULL;
    }
    long n_bytes = base64_decode(text, text_len, bytes);
    (*env)->ReleaseStringUTFChars(env, base64, text);
    long n = pcm16_to_mono(bytes, n_bytes, channels, mono);
    free(bytes);

    /* Linear resampling, as AudioProcessor.resampleAudio does it. */
    float *wav = mono;
    if (source_rate != target_rate && n > 0) {
        double ratio = (double) source_rate / target_rate;
        long out_n = (long) (n / ratio);
        wav = malloc(sizeof(float) * (size_t) (out_n > 0 ? out_n : 1));
        if (wav == NULL) {
            free(mono);
            throw_java(env, "java/lang/OutOfMemoryError", "mel_extractor: out of memory");
            return NULL;
        }
        for (long i = 0; i < out_n; i++) {
            double pos = i * ratio;
            long src = (long) pos;
            long next = src + 1 < n ? src + 1 : n - 1;
            float frac = (float) (pos - src);
            wav[i] = mono[src] + frac * (mono[next] - mono[src]);
        }
        free(mono);
        n = out_n;
    }
    jobjectArray result = mel_to_java(env, wav, n, start);
    free(wav);
    return result;
}

JNIEXPORT jlong JNICALL
Java_com_zalvozo_MelNative_getLastProcessingTimeMsInternal(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return (jlong) last_processing_ms;
}

JNIEXPORT jintArray JNICALL
Java_com_zalvozo_MelNative_getAudioProcessingInfoInternal(JNIEnv *env, jclass clazz) {
    (void) clazz;
    /* [sampleRate, melBands, frameLength, hopLength, nFFT, powerMode (1 = magnitude), useHTK] */
    const jint info[7] = { SAMPLE_RATE, N_MELS, WIN_LENGTH, HOP, N_FFT, 1, 0 };
    jintArray result = (*env)->NewIntArray(env, 7);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 7, info);
    return result;
}

JNIEXPORT void JNICALL
Java_com_zalvozo_MelNative_setDebugModeInternal(JNIEnv *env, jclass clazz, jboolean enabled) {
    (void) env; (void) clazz;
    debug_mode = enabled ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_com_zalvozo_MelNative_setExportIntermediateStepsInternal(JNIEnv *env, jclass clazz, jboolean enabled) {
    (void) env; (void) clazz;
    export_steps = enabled ? 1 : 0;
}
