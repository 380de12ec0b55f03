/*
 * Holds one frame's output as a bitmap or compressed bytes, with its index, audio time and state.
 */
package com.dorlania.lipsyncher.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dorlania.lipsyncher.model.PerformanceMetrics
import com.dorlania.lipsyncher.util.LipsyncLogger

data class LipSyncData(
    val frameIndex: Int,
    val performanceMetrics: PerformanceMetrics?,
    val audioTimeMs: Long,
    val displayBitmap: Bitmap? = null,
    val compressedImageData: ByteArray? = null,
    val lipSyncState: LipSyncState = LipSyncState.Inactive
) {
    /**
     * Returns the display bitmap, or decodes the compressed image data when no bitmap is held.
     */
    fun decompressForDisplay(): Bitmap? {
        // A held bitmap takes priority over the bytes; each decode creates a new bitmap that
        // release does not recycle, and BitmapFactory returns null for bytes it cannot decode.
        return displayBitmap ?: compressedImageData?.let { compressedData ->
            BitmapFactory.decodeByteArray(compressedData, 0, compressedData.size)
        }
    }

    /**
     * Explicitly recycle bitmap to free memory
     */
    fun release() {
        try {
            // Only displayBitmap is recycled; a second call just logs that it is already recycled.
            displayBitmap?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                    LipsyncLogger.d("LipSyncData", "✅ Bitmap recycled for frame $frameIndex")
                } else {
                    LipsyncLogger.d("LipSyncData", "⚠️ Bitmap already recycled for frame $frameIndex")
                }
            }
        } catch (e: Exception) {
            LipsyncLogger.e("LipSyncData", "❌ Error recycling bitmap for frame $frameIndex", e)
        }
    }
}
