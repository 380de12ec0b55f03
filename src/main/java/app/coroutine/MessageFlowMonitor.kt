package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.CancellationException

/**
 * Drains the orchestrator's consumer channel. Each message is counted, passed to
 * [LipSyncOrchestrator.handleMessage] and then to the orchestrator's own handler.
 */
class MessageFlowMonitor(private val orchestrator: LipSyncOrchestrator) {
    suspend fun run() {
        try {
            // A null messageChannelManager makes `!!` throw here; the generic catch below logs it
            // and the loop never starts.
            val msgChannel = orchestrator.messageChannelManager!!.getConsumerChannel()

            LipsyncLogger.i("LipSyncOrchestrator", "\uD83D\uDCE8 Message flow monitoring started with DisplayJob forwarding")


            // Suspends while the channel is empty and ends only once it is closed and drained.
            for (message in msgChannel) {
                // Counted before handling, so messages whose handlers throw are still included.
                orchestrator.messageCount.incrementAndGet()


                // Both handlers run in this order. A throw from either is logged, and the loop goes
                // on with the next message.
                try {
                    orchestrator.handleMessage(message)
                    orchestrator.handleOrchestratorMessage(message)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LipsyncLogger.e("LipSyncOrchestrator", "\u274C Error in message flow monitoring", e)
                }

            }
            LipsyncLogger.i("LipSyncOrchestrator", "\uD83D\uDCE8 Message flow monitoring ended")

        } catch (e: CancellationException) {
            LipsyncLogger.d("LipSyncOrchestrator", "\uD83D\uDCE8 Message flow monitoring cancelled")
        } catch (e: Exception) {
            LipsyncLogger.e("LipSyncOrchestrator", "\u274C Error in message flow monitoring", e)
        }
    }
}
