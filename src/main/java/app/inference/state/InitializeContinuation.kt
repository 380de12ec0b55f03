package app.inference.state

import com.dorlania.lipsyncher.manager.Wav2LipHDManager
import kotlinx.coroutines.sync.Mutex

/** Continuation state for Wav2LipHDManager.initialize */
class InitializeContinuation(val manager: Wav2LipHDManager) {
    var result: Any? = null

    var savedArg: Any? = null

    var savedInput: Any? = null

    var mutex: Mutex? = null

    /**
     * The resumed value is kept in result before initialize is entered again.
     */
    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        return manager.initialize(null, null, null, null)
    }
}
