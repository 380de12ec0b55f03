/*
 * Exposes the Wav2Lip input buffer store adapter's prepare as a suspending call.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.Wav2LipInputBufferStoreAdapter

internal suspend fun Wav2LipInputBufferStoreAdapter.prepareBuffers() = prepare()
