package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/**
 * Starts the orchestrator's display in idle mode.
 */
suspend fun displayIdleMode(orchestrator: LipSyncOrchestrator): Any? {
    // Suspends until startDisplayInIdleMode finishes and passes its untyped result through.
    return orchestrator.startDisplayInIdleMode()
}
