package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncMessage
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/** Synthetic continuation class for LipSyncOrchestrator */
class MessageContinuation(val orchestrator: LipSyncOrchestrator) {
    var message: LipSyncMessage? = null

    var savedInput: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        // The resumed value is kept in savedInput; the message field stays as it was.
        savedInput = result
        return orchestrator.sendMessage(null)
    }
}
