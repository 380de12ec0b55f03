/*
 * Requests garbage collection and finalization, then logs how many bitmaps were released; nothing
 * is recycled here.
 */
package app.frame

import com.dorlania.lipsyncher.util.LipsyncLogger

class GcCleanupAction(private val releasedCount: Int) {
    suspend fun invoke() {
        System.gc(); System.runFinalization()
        LipsyncLogger.i("AvatarFrameBuffer", "\ud83d\uddd1\ufe0f Requested GC cleanup for $releasedCount bitmaps (no manual recycle)")
    }
}
