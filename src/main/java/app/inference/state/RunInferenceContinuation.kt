package app.inference.state

import com.dorlania.lipsyncher.manager.Wav2LipHDManager

/** Continuation state for Wav2LipHDManager.runInferenceWithPreprocessedDataRaw */
class RunInferenceContinuation(val manager: Wav2LipHDManager) {
    var savedInput: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        // Unlike InitializeContinuation, the resumed value is stored in savedInput.
        savedInput = result
        return manager.runInferenceWithPreprocessedDataRaw(null, null)
    }
}
