/*
 * Adapts buffer.mapCounterToFrameIndex into a (Int, Int) -> Int function value, passing both
 * arguments unchanged.
 */
package app.frame

import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer

class FrameIndexMapperReference(private val buffer: Wav2LipInputBuffer) : (Int, Int) -> Int {
    override fun invoke(counter: Int, uniqueFrameCount: Int): Int = buffer.mapCounterToFrameIndex(counter, uniqueFrameCount)
}
