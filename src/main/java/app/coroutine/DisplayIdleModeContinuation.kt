package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator

/**
 * Kotlin coroutine function: LipSyncOrchestrator.startDisplayInIdleMode
 */
suspend fun displayIdleMode(orchestrator: LipSyncOrchestrator): Any? {
    // Suspends until startDisplayInIdleMode finishes and passes its untyped result through.
    return orchestrator.startDisplayInIdleMode()
}
