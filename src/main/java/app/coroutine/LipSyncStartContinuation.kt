package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/**
 * Kotlin coroutine function: LipSyncOrchestrator.startLipSync
 */
suspend fun startLipSyncOrchestrator(orchestrator: LipSyncOrchestrator): Any? {
    // Suspends until startLipSync completes and returns its untyped result unchanged.
    return orchestrator.startLipSync()
}
