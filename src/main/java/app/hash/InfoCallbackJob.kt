/*
 * Passes an info string to the API's info-update callback, skipped when no callback is set.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

fun InfoCallbackJob(api: LipSyncAPI, info: String) {
    api.onInfoUpdate?.invoke(info)
}
