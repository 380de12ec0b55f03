/*
 * Exposes the avatar frame buffer store adapter's prepare as a suspending call.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.AvatarFrameBufferStoreAdapter

internal suspend fun AvatarFrameBufferStoreAdapter.prepareAdapter() = prepare()
