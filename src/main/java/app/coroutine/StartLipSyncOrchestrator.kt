package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/**
 * Starts a lip-sync run on the orchestrator.
 */
suspend fun startLipSyncOrchestrator(orchestrator: LipSyncOrchestrator): Any? {
    // Suspends until startLipSync completes and returns its untyped result unchanged.
    return orchestrator.startLipSync()
}
