/*
 * Passes its stored state to the API's state-change callback when invoked.
 */
package com.dorlania.lipsyncher

class OnStateChangedDispatcher(private val api: LipSyncAPI, val state: LipSyncAPI.LipSyncState) {
    suspend operator fun invoke() {
        // Does nothing if no callback is set.
        api.onStateChanged?.invoke(state)
    }
}
