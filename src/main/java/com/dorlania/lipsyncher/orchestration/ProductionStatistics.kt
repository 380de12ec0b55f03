package com.dorlania.lipsyncher.orchestration

/**
 * Production statistics for performance monitoring
 */
data class ProductionStatistics(
    val totalFramesProduced: Int = 0,
    val totalProcessingTimeMs: Long = 0L,
    val averageFrameTimeMs: Float = 0f,
    val minFrameTimeMs: Long = Long.MAX_VALUE,
    val maxFrameTimeMs: Long = 0L,
    val errorCount: Int = 0,
    val successRate: Float = 0f
)
