/*
 * Passes an fps value to the API's fps callback, skipped when no callback is set.
 */
package app.hash

import com.dorlania.lipsyncher.LipSyncAPI

fun FpsCallbackJob(api: LipSyncAPI, fps: Float) {
    api.onFpsChanged?.invoke(fps)
}
