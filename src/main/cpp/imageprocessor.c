/*
 * imageprocessor: the JNI side of com.dorlania.imageprocessor.NativeImageProcessor.
 *
 * nativeProcessEnhancerToCompositeBitmapWithThreads scales the model output (a square image of
 * interleaved RGB floats in 0..1, 96x96 for Wav2Lip) bilinearly into the face rectangle of the
 * result bitmap, a copy of the frame. Pixels go through Bitmap.getPixels/setPixels, so any
 * Bitmap works. The rows are split over up to maxThreads threads. Returns 0 on success.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

#define MAX_THREADS 16

typedef struct {
    const unsigned char *source; /* side x side x 3 bytes */
    int side;
    jint *pixels;                /* clipped region, width x height */
    int width, height;           /* clipped region size */
    int offsetX, offsetY;        /* clipped region origin inside the face rectangle */
    int faceWidth, faceHeight;
    int rowStart, rowEnd;
} ScaleJob;

static jint nativeThreadCount(void) {
    long count = sysconf(_SC_NPROCESSORS_ONLN);
    return count > 0 ? (jint) count : 1;
}

JNIEXPORT jint JNICALL
Java_com_dorlania_imageprocessor_NativeImageProcessor_nativeTestHardwareCapabilities(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    return nativeThreadCount();
}

static float sourceCoordinate(int target, int targetSize, int side) {
    float position = ((float) target + 0.5f) * (float) side / (float) targetSize - 0.5f;
    if (position < 0.0f) position = 0.0f;
    if (position > (float) (side - 1)) position = (float) (side - 1);
    return position;
}

static void *scaleRows(void *argument) {
    ScaleJob *job = (ScaleJob *) argument;
    for (int y = job->rowStart; y < job->rowEnd; y++) {
        float sy = sourceCoordinate(y + job->offsetY, job->faceHeight, job->side);
        int y0 = (int) sy;
        int y1 = y0 + 1 < job->side ? y0 + 1 : y0;
        float fy = sy - (float) y0;
        for (int x = 0; x < job->width; x++) {
            float sx = sourceCoordinate(x + job->offsetX, job->faceWidth, job->side);
            int x0 = (int) sx;
            int x1 = x0 + 1 < job->side ? x0 + 1 : x0;
            float fx = sx - (float) x0;
            jint argb = (jint) 0xFF000000u;
            for (int c = 0; c < 3; c++) {
                float top = job->source[(y0 * job->side + x0) * 3 + c] * (1.0f - fx)
                    + job->source[(y0 * job->side + x1) * 3 + c] * fx;
                float bottom = job->source[(y1 * job->side + x0) * 3 + c] * (1.0f - fx)
                    + job->source[(y1 * job->side + x1) * 3 + c] * fx;
                int value = (int) (top * (1.0f - fy) + bottom * fy + 0.5f);
                argb |= (jint) ((value & 0xFF) << (16 - 8 * c));
            }
            job->pixels[y * job->width + x] = argb;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_dorlania_imageprocessor_NativeImageProcessor_nativeProcessEnhancerToCompositeBitmapWithThreads(
    JNIEnv *env, jobject thiz, jfloatArray enhancerOutput, jobject originalFrame,
    jint faceLeft, jint faceTop, jint faceRight, jint faceBottom, jobject resultBitmap, jint maxThreads) {
    (void) thiz;
    if (enhancerOutput == NULL || originalFrame == NULL || resultBitmap == NULL) return -1;
    int faceWidth = faceRight - faceLeft;
    int faceHeight = faceBottom - faceTop;
    jsize length = (*env)->GetArrayLength(env, enhancerOutput);
    int side = (int) sqrt((double) length / 3.0);
    if (faceWidth <= 0 || faceHeight <= 0 || side <= 0 || side * side * 3 != length) return -1;

    jclass bitmapClass = (*env)->GetObjectClass(env, resultBitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL || setPixels == NULL) return -2;
    int frameWidth = (*env)->CallIntMethod(env, resultBitmap, getWidth);
    int frameHeight = (*env)->CallIntMethod(env, resultBitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return -2;

    /* Only the part of the rectangle inside the frame is written. */
    int left = faceLeft < 0 ? 0 : faceLeft;
    int top = faceTop < 0 ? 0 : faceTop;
    int right = faceRight > frameWidth ? frameWidth : faceRight;
    int bottom = faceBottom > frameHeight ? frameHeight : faceBottom;
    if (left >= right || top >= bottom) return 0;
    int width = right - left;
    int height = bottom - top;

    /* The model output as 8-bit RGB, truncated like the Kotlin path (v * 255, clamped). */
    unsigned char *source = malloc((size_t) length);
    jint *pixels = malloc(sizeof(jint) * (size_t) width * (size_t) height);
    jintArray pixelArray = (*env)->NewIntArray(env, width * height);
    if (source == NULL || pixels == NULL || pixelArray == NULL) {
        free(source);
        free(pixels);
        return -3;
    }
    jfloat *values = (*env)->GetFloatArrayElements(env, enhancerOutput, NULL);
    if (values == NULL) {
        free(source);
        free(pixels);
        return -3;
    }
    for (jsize i = 0; i < length; i++) {
        int value = (int) (values[i] * 255.0f);
        source[i] = (unsigned char) (value < 0 ? 0 : (value > 255 ? 255 : value));
    }
    (*env)->ReleaseFloatArrayElements(env, enhancerOutput, values, JNI_ABORT);

    /* The region starts as the original frame's pixels and is then covered by the output. */
    (*env)->CallVoidMethod(env, originalFrame, getPixels, pixelArray, 0, width, left, top, width, height);
    if ((*env)->ExceptionCheck(env)) {
        free(source);
        free(pixels);
        return -4;
    }
    (*env)->GetIntArrayRegion(env, pixelArray, 0, width * height, pixels);

    int threads = maxThreads < 1 ? 1 : (maxThreads > MAX_THREADS ? MAX_THREADS : maxThreads);
    if (threads > height) threads = height;
    ScaleJob jobs[MAX_THREADS];
    pthread_t workers[MAX_THREADS];
    int started[MAX_THREADS] = {0};
    for (int t = 0; t < threads; t++) {
        jobs[t] = (ScaleJob) {source, side, pixels, width, height, left - faceLeft, top - faceTop,
                              faceWidth, faceHeight, height * t / threads, height * (t + 1) / threads};
        started[t] = t > 0 && pthread_create(&workers[t], NULL, scaleRows, &jobs[t]) == 0;
        if (t > 0 && !started[t]) scaleRows(&jobs[t]);
    }
    scaleRows(&jobs[0]);
    for (int t = 1; t < threads; t++) {
        if (started[t]) pthread_join(workers[t], NULL);
    }

    (*env)->SetIntArrayRegion(env, pixelArray, 0, width * height, pixels);
    (*env)->CallVoidMethod(env, resultBitmap, setPixels, pixelArray, 0, width, left, top, width, height);
    free(source);
    free(pixels);
    (*env)->DeleteLocalRef(env, pixelArray);
    return (*env)->ExceptionCheck(env) ? -5 : 0;
}
