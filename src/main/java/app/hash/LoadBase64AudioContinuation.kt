package app.hash

import com.dorlania.lipsyncher.LipSyncAPI
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state that loadAudioFromBase64PCM16_yxL6bBk resumes from. The call passes null and
 * zero arguments, so progress rides on resumeLabel and result.
 */
internal class LoadBase64AudioContinuation(
    private val lipSyncApi: LipSyncAPI,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var result: Any? = null
    var resumeLabel: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit marks that the suspend function is being resumed
        resumeLabel = resumeLabel or Int.MIN_VALUE
        val suspendResult = lipSyncApi.loadAudioFromBase64PCM16_yxL6bBk(null, 0, 0, 0, this)
        // COROUTINE_SUSPENDED must pass through unchanged. Any other value is wrapped in
        // Result.success.
        return if (suspendResult === COROUTINE_SUSPENDED) suspendResult else Result.success(suspendResult)
    }
}
