/*
 * Passes a message to the API's error callback, skipped when no callback is set.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

fun ErrorCallbackJob(api: LipSyncAPI, message: String) {
    api.onError?.invoke(message)
}
