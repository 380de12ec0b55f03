package com.dorlania.lipsyncher.sync

/**
 * Synchronized frame data for coordinating audio and video
 */
data class SyncFrame(
    val audioFrameIndex: Int,
    val videoBufferIndex: Int,
    val melChunkIndex: Int,
    val timestampMs: Long
)
