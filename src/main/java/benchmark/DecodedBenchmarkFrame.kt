/*
 * Pairs one decoded bitmap with its frame index and recycle flag.
 */
package benchmark

import android.graphics.Bitmap

data class DecodedBenchmarkFrame(
    val frameIndex: Int,
    val bitmap: Bitmap,
    val shouldRecycle: Boolean
)
