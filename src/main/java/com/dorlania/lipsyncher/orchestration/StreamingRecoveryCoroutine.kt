/*
 * Re-prepares the orchestrator for streaming PCM16 input and, once that succeeds, switches it into
 * streaming mode so late chunks can still be handled. A failure can arrive as a failed Result or
 * as a thrown exception, and both end in the same status text, so callers see one outcome. No
 * completion flag is set here.
 */
package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Helper function to handle streaming recovery in a coroutine context
 */
suspend fun LipSyncOrchestrator.handleStreamingRecovery() {
    try {
        // 24 kHz mono PCM16 (2 bytes per sample), 200 passed as the fourth argument; the fifth keeps its default
        val recoveryPrepareResult = prepareAudioFromStreamingPCM16(24000, 1, 2, 200)
        if (recoveryPrepareResult.isSuccess) {
            LipsyncLogger.d("LipSyncOrchestrator", "✅ STREAMING RECOVERY: Successfully re-initialized - ready for delayed chunks")
            // Runs only after preparation reports success, so streaming mode is switched on only
            // for a prepared pipeline.
            activateStreamingMode()
            updateStatus("🔄 Streaming recovery activated - waiting for delayed chunks")
            LipsyncLogger.d("LipSyncOrchestrator", "🚀 RECOVERY COMPLETE: System ready to handle remaining chunks!")
            LipsyncLogger.d("LipSyncOrchestrator", "🔍 RECOVERY DEBUG: handleStreamingRecovery() completed")
            LipsyncLogger.d("LipSyncOrchestrator", "🔄 STREAMING RECOVERY: NOT setting completion flag - waiting for delayed chunks")
        } else {
            // This value can be null, and then the logged message reads "null".
            val error = recoveryPrepareResult.exceptionOrNull()
            LipsyncLogger.w("LipSyncOrchestrator", "⚠️ STREAMING RECOVERY: Failed to re-initialize streaming mode: ${error?.message}")
            updateStatus("⚠️ Streaming recovery failed - manual restart may be needed")
        }
    } catch (e: Exception) {
        LipsyncLogger.e("LipSyncOrchestrator", "❌ STREAMING RECOVERY: Exception during recovery: ${e.message}")
        updateStatus("⚠️ Streaming recovery failed - manual restart may be needed")
    }
}
