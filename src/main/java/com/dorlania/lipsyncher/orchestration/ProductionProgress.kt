package com.dorlania.lipsyncher.orchestration

/**
 * Production progress information
 */
data class ProductionProgress(
    val currentFrame: Int = 0,
    val totalFrames: Int = 0,
    val progressPercentage: Float = 0f,
    val elapsedTimeMs: Long = 0L,
    val estimatedTimeRemainingMs: Long = 0L,
    val averageFrameTimeMs: Float = 0f
)
