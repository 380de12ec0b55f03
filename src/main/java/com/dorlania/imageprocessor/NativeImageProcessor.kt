package com.dorlania.imageprocessor

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Native image processor for compositing
 */
class NativeImageProcessor {

    companion object {
        init {
            // Loaded once, when the class is first initialized, so both external methods below can
            // bind before any instance is used.
            System.loadLibrary("imageprocessor")
        }
    }

    /**
     * Initialize the native processor with hardware capability testing
     * Returns true if initialization was successful and processing capability detected
     */
    fun initialize(): Boolean {
        return try {
            // A positive thread count means a usable native backend; zero or a negative value
            // makes initialization report false.
            val maxThreads = nativeTestHardwareCapabilities()
            maxThreads > 0
        } catch (e: Exception) {
            // Any exception from the native probe is reported as false rather than propagated to
            // the caller.
            false
        }
    }

    /**
     * Process enhancer output directly to composite bitmap (combined pipeline)
     * @param enhancerOutput Float array from enhancer
     * @param originalFrame Original frame to use as base
     * @param faceCoordinates Face region in original frame coordinates
     * @param maxThreads Maximum number of threads to use
     * @return New bitmap with enhanced face region composited back
     */
    fun processEnhancerToCompositeBitmap(
        enhancerOutput: FloatArray,
        originalFrame: Bitmap,
        faceCoordinates: Rect,
        maxThreads: Int
    ): Bitmap {
        // Create writable copy of original frame as output bitmap
        val resultBitmap = originalFrame.copy(originalFrame.config ?: Bitmap.Config.ARGB_8888, true)

        // Call native function with threading parameter
        // The face rectangle is passed as separate left, top, right and bottom edges in original
        // frame coordinates.
        val result = nativeProcessEnhancerToCompositeBitmapWithThreads(
            enhancerOutput,
            originalFrame,
            faceCoordinates.left,
            faceCoordinates.top,
            faceCoordinates.right,
            faceCoordinates.bottom,
            resultBitmap,
            maxThreads
        )

        // Zero is the only success code; any other value throws, so a caller never receives the
        // result bitmap after a failed call.
        if (result != 0) {
            throw RuntimeException("Native processing failed")
        }

        return resultBitmap
    }

    /**
     * Native method to test hardware capabilities
     */
    private external fun nativeTestHardwareCapabilities(): Int

    /**
     * Native method for processing with threading parameter
     */
    private external fun nativeProcessEnhancerToCompositeBitmapWithThreads(
        enhancerOutput: FloatArray,
        originalFrame: Bitmap,
        faceLeft: Int,
        faceTop: Int,
        faceRight: Int,
        faceBottom: Int,
        resultBitmap: Bitmap,
        maxThreads: Int
    ): Int
}
