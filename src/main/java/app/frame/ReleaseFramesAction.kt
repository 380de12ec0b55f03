/*
 * Tears down the loaded avatar in AvatarFrameBuffer, and does nothing unless it is ready. It
 * clears decode state, marks the buffer not ready, replaces all three frame arrays with empty
 * ones, and resets the mode flags and frame count. It then waits 100 ms and, on the IO dispatcher,
 * requests garbage collection for the number of non-null bitmaps found. Cancellation is rethrown.
 */
package app.frame

import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReleaseFramesAction {
    suspend fun invoke() {
        try {
            if (!AvatarFrameBuffer.ready) return
            AvatarFrameBuffer.clearRuntimeDecodeState()
            // Ready is cleared before any array is replaced.
            AvatarFrameBuffer.ready = false
            LipsyncLogger.i("AvatarFrameBuffer", "\ud83d\udd0d MEMORY DEBUG: isInitialized set to false - UI will now return null")
            // Counted before frames is replaced; only non-null slots count, so 3 loaded of 5 slots
            // gives 3.
            val count = AvatarFrameBuffer.frames.count { it != null }
            LipsyncLogger.i("AvatarFrameBuffer", "\ud83d\udd0d MEMORY DEBUG: Releasing $count bitmaps (GC will cleanup)")
            AvatarFrameBuffer.frames = emptyArray()
            AvatarFrameBuffer.jpegFrames = emptyArray()
            AvatarFrameBuffer.externalFrames = emptyArray()
            AvatarFrameBuffer.jpegMode = false
            AvatarFrameBuffer.externalFillActive = false
            AvatarFrameBuffer.frameCount = 0
            LipsyncLogger.i("AvatarFrameBuffer", "\ud83d\udd0d MEMORY DEBUG: frameBuffer cleared - bitmaps eligible for GC")
            kotlinx.coroutines.delay(100)
            withContext(Dispatchers.IO) { GcCleanupAction(count).invoke() }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller instead of falling into the generic
            // catch below.
            throw e
        } catch (e: Exception) {
            // Errors other than cancellation are logged and swallowed, so callers never see a
            // failure.
            LipsyncLogger.e("AvatarFrameBuffer", "\u274c Error during releaseForNewAvatar", e)
        }
    }
}
