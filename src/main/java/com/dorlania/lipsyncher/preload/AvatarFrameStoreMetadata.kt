/*
 * Frame counts and video size that a frame store reports after preparation.
 */
package com.dorlania.lipsyncher.preload

internal data class AvatarFrameStoreMetadata(
    val uniqueFrameCount: Int,
    val frameCount: Int,
    val videoWidth: Int,
    val videoHeight: Int,
)
