package app.coroutine

import com.dorlania.lipsyncher.orchestration.JobHealthStatus
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/**
 * Publishes the system health status built from the given job health.
 */
fun updateHealthStatus(
    orchestrator: LipSyncOrchestrator,
    health: JobHealthStatus,
) {
    // setValue must run on the main thread; the health monitor calls this inside Dispatchers.Main.
    orchestrator.systemHealth.setValue(orchestrator.createSystemHealthStatus(health))
}
