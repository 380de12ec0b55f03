/*
 * Suspending function object that only prepares the shared Wav2LipInputBuffer's metadata for
 * videoName, skipping the work when the buffer is already initialized for that name.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope

class PrepareWav2LipMetadataLambda(
    private val appContext: Context,
    private val videoName: String
) : suspend (CoroutineScope) -> kotlin.Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): kotlin.Result<Boolean> {
        if (Wav2LipInputBuffer.initialized) {
            if (Wav2LipInputBuffer.avatarName == videoName) {
                return kotlin.Result.success(true)
            }
            Wav2LipInputBuffer.release()
            LipsyncLogger.d("Wav2LipInputBuffer", "Re-initializing input buffer...")
        }
        val mutex = Wav2LipInputBuffer.mutex
        mutex.lock()
        try {
            // Unlike the initialize lambda, this neither re-checks initialized under the lock nor
            // sets avatarName here, and returns the prepare result unchanged.
            return Wav2LipInputBuffer.prepareMetadataLocked(appContext, videoName)
        } finally {
            mutex.unlock()
        }
    }
}
