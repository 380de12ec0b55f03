/*
 * Applies a finished stop Result to the API. On either outcome it clears stateFrozen first;
 * success then sets READY and sends a status message, while failure keeps the current state and
 * sends an error.
 */
package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Applies the outcome of a stop request on the Main context: unfreezes the state and
 * either moves to READY or reports the failure.
 */
class StopCompletionHandler(
    private val result: Result<Unit>,
    private val api: LipSyncAPI
) {
    fun handle() {
        LipsyncLogger.d("🔍 CALLBACK_TRACE", "API.stop() - In Main context, processing SYNCHRONOUS result")

        if (result.isSuccess) {
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "API.stop() - SYNCHRONOUS Result SUCCESS, about to change state")
            LipsyncLogger.d("LipSyncAPI", "🧹 Orchestrator cleanup completed successfully SYNCHRONOUSLY")
            // The flag is cleared before updateState and notifyStatus, so both calls run with the
            // state already unfrozen.
            api.stateFrozen.set(false)
            LipsyncLogger.i("🔍 CALLBACK_TRACE", "API.stop() - STATE UNFROZEN - applying final state")
            
            // Set state SYNCHRONOUSLY on Main thread
            LipsyncLogger.d("🔍 CALLBACK_TRACE", "API.stop() - Setting READY state SYNCHRONOUSLY (consistent state management)")
            api.updateState(LipSyncAPI.LipSyncState.READY)
            
            LipsyncLogger.d("LipSyncAPI", "✅ Stop successful - transitioned to READY (consistent state management) SYNCHRONOUSLY")
            api.notifyStatus("Lip sync stopped - cleanup completed SYNCHRONOUSLY")
            LipsyncLogger.i("🔍 CALLBACK_TRACE", "API.stop() - SYNCHRONOUS STATE CHANGE COMPLETED")
            LipsyncLogger.i("LipSyncAPI", "✅ SYNCHRONOUS Callback-chained lip sync stop completed successfully")
        } else {
            // Clearing the flag here as well means a failed stop cannot leave the state frozen for
            // the calls that follow.
            api.stateFrozen.set(false) // sblocca lo stato anche su failure
            LipsyncLogger.w("🔍 CALLBACK_TRACE", "API.stop() - SYNCHRONOUS Result FAILED, STATE UNFROZEN, maintaining current state")
            LipsyncLogger.w("LipSyncAPI", "⚠️ Stop operation failed - maintaining current state to prevent bad requests")
            // A failed Result always holds an exception, but if that exception has no message the
            // text reads "Stop failed: null".
            val error = result.exceptionOrNull()
            api.notifyError("Stop failed: ${error?.message}")
        }
    }
}
