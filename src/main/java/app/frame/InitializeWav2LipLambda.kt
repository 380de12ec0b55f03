/*
 * Implements a suspending function object that makes sure the shared Wav2LipInputBuffer holds data
 * for videoName. If the buffer is already initialized for that name, it returns success at once.
 * Otherwise it resets the buffer's naming fields, then re-checks under the buffer's mutex and
 * prepares metadata, returning failure unless the buffer was already filled.
 */
package app.frame

import android.content.Context
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CoroutineScope

class InitializeWav2LipLambda(
    private val appContext: Context,
    private val videoName: String
) : suspend (CoroutineScope) -> kotlin.Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): kotlin.Result<Boolean> {
        // This first check runs without the mutex, so a buffer held for another name is released
        // before the lock is taken.
        if (Wav2LipInputBuffer.initialized) {
            if (Wav2LipInputBuffer.avatarName == videoName) {
                LipsyncLogger.d("Wav2LipInputBuffer",
                "Wav2Lip input buffer already initialized, skipping")
                return kotlin.Result.success(true)
            }
            Wav2LipInputBuffer.release()
            LipsyncLogger.d("Wav2LipInputBuffer", "Re-initializing input buffer...")
        }
        // The names are set before locking; for videoName "clip" the coordinates file becomes
        // clip.json.
        Wav2LipInputBuffer.avatarName = videoName
        Wav2LipInputBuffer.faceCoordinatesFile = "$videoName.json"
        val mutex = Wav2LipInputBuffer.mutex
        mutex.lock()
        try {
            // Re-checked under the lock because another caller may have finished initialization
            // between the unlocked check and lock().
            return if (Wav2LipInputBuffer.initialized) {
                kotlin.Result.success(true)
            } else {
                try {
                    LipsyncLogger.i("Wav2LipInputBuffer", "Preparing Wav2Lip input metadata")
                    val metadataResult = Wav2LipInputBuffer.prepareMetadataLocked(appContext, videoName)
                    // A failed metadata result is passed through, and a successful one still
                    // yields failure, so this branch never returns success; only an already
                    // initialized buffer does.
                    if (metadataResult.isFailure) {
                        metadataResult
                    } else {
                        kotlin.Result.failure<Boolean>(IllegalStateException("Wav2LipInputBuffer must be filled from ${videoName}_mouth.mp4 during preload"))
                    }
                } catch (e: Exception) {
                    // Any exception aborts the pending external fill before it is logged and
                    // returned as a failure.
                    Wav2LipInputBuffer.abortExternalFill()
                    LipsyncLogger.e("Wav2LipInputBuffer", "Error during Wav2Lip input buffer initialization", e)
                    kotlin.Result.failure(e)
                }
            }
        } finally {
            // Unlocking in finally releases the mutex on every return and on thrown paths.
            mutex.unlock()
        }
    }
}
