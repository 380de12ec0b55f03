/*
 * Runs a loop that, every five seconds, asks the orchestrator for job health and records the check
 * time. It then publishes a system health status on the main dispatcher and warns when a running
 * orchestrator has an unhealthy producer or display or an overflowing queue.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Checks job health every 5 seconds while the scope is active.
 */
suspend fun monitorHealth(
    orchestrator: LipSyncOrchestrator,
    scope: CoroutineScope,
) {
    // Activity is checked once per pass; cancellation during delay ends the loop through the
    // CancellationException catch instead.
    while (scope.isActive) {
        try {
            delay(5000)
            val health = orchestrator.monitorJobs()
            orchestrator.lastHealthCheck = System.currentTimeMillis()
            // updateHealthStatus uses setValue, so it is switched to the main dispatcher.
            withContext(Dispatchers.Main) {
                updateHealthStatus(orchestrator, health)
            }
            // A stopped orchestrator logs nothing here even when its jobs report unhealthy.
            if (orchestrator.isRunning.get() && (
                    !health.isProducerHealthy || !health.isDisplayHealthy ||
                        health.isQueueOverflowing
                )
            ) {
                LipsyncLogger.w(
                    "LipSyncOrchestrator",
                    "⚠️ Health issue detected: Producer=" + health.isProducerHealthy +
                        ", Display=" + health.isDisplayHealthy +
                        ", Queue overflow=" + health.isQueueOverflowing,
                )
            }
        } catch (e: CancellationException) {
            break
        } catch (e: Exception) {
            // Other failures are logged and the loop continues, retrying after the next
            // five-second delay.
            LipsyncLogger.e("LipSyncOrchestrator", "Error in health monitoring", e)
        }
    }
}
