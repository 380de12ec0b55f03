package com.dorlania.lipsyncher.monitoring

/**
 * Frame rate and performance statistics
 */
data class FrameRateStats(
    val name: String,
    val frameCount: Int,
    val elapsedTimeMs: Long,
    val overallFps: Float,
    val instantFps: Float,
    val averageFps: Float,
    val targetFps: Float,
    val lastIntervalMs: Long,
    val averageIntervalMs: Long,
    val targetIntervalMs: Long,
    val minIntervalMs: Long,
    val maxIntervalMs: Long,
    val fpsAccuracy: Float
) {
    /**
     * Check if performance is within acceptable range
     */
    fun isPerformanceGood(): Boolean {
        // Accuracy between 70–80% or 120–150% is neither good nor flagged too slow or too fast.
        // Before two frames exist, accuracy is 0, which counts as too slow.
        return fpsAccuracy >= 80f && fpsAccuracy <= 120f
    }
    
    /**
     * Check if running too fast compared to target
     */
    fun isTooFast(): Boolean = fpsAccuracy > 150f
    
    /**
     * Check if running too slow compared to target
     */
    fun isTooSlow(): Boolean = fpsAccuracy < 70f
}
