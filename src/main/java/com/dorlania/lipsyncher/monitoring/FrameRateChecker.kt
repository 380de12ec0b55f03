/*
 * Measures how often recordFrame is called. Each call stamps the wall-clock time, finds the
 * interval since the previous call and adds it to a rolling window and to a running minimum and
 * maximum. It then returns a FrameRateStats snapshot, and logs one on every 20th frame.
 * getCurrentStats builds the same snapshot without counting a frame, and reset restarts the clock
 * and empties the window. Frame count and timestamps are atomics, while the window and the
 * interval totals change inside synchronized(this).
 */
package com.dorlania.lipsyncher.monitoring

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Real-time frame rate and performance monitoring utility
 * Tracks FPS, frame times, and performance metrics
 */
class FrameRateChecker(
    private val name: String,
    private val targetFps: Float = LipSyncConfigManager.targetFps
) {
    
    companion object {
        private const val TAG = "FrameRateChecker"
        private const val MAX_SAMPLES = 10             // Keep 10 recent samples
        private const val LOG_INTERVAL = 20             // Log every 20 frames
        
        /**
         * Log frame rate statistics
         */
        private fun logStats(stats: FrameRateStats) {
            LipsyncLogger.i(TAG, "📊 ${stats.name} Performance:")
            LipsyncLogger.i(TAG, "  📈 FPS: instant=${"%.1f".format(stats.instantFps)}, avg=${"%.1f".format(stats.averageFps)}, overall=${"%.1f".format(stats.overallFps)}")
            LipsyncLogger.i(TAG, "  ⏱️ Intervals: last=${stats.lastIntervalMs}ms, avg=${stats.averageIntervalMs}ms, target=${stats.targetIntervalMs}ms")
            LipsyncLogger.i(TAG, "  📊 Range: ${stats.minIntervalMs}-${stats.maxIntervalMs}ms, accuracy=${"%.1f".format(stats.fpsAccuracy)}%")
            LipsyncLogger.i(TAG, "  🎯 Frames: ${stats.frameCount} in ${stats.elapsedTimeMs}ms")
        }
    }
    
    // Frame tracking data
    private val frameCount = AtomicInteger(0)
    private val startTimeMs = AtomicLong(0)
    private val lastFrameTimeMs = AtomicLong(0)
    private val timestamps = mutableListOf<Long>()
    private val intervals = mutableListOf<Long>()
    /**
     * Min and max cover every positive interval since construction or the last reset, not just the
     * rolling window. Long.MAX_VALUE marks that no interval has been seen yet.
     */
    private var minIntervalMs = Long.MAX_VALUE
    private var maxIntervalMs = 0L
    private var totalIntervalMs = 0L
    
    init {
        val now = System.currentTimeMillis()
        startTimeMs.set(now)
        lastFrameTimeMs.set(now)
    }
    
    /**
     * Record a new frame and update statistics
     */
    fun recordFrame(): FrameRateStats {
        val now = System.currentTimeMillis()
        val currentFrameCount = frameCount.incrementAndGet()
        
        val lastTime = lastFrameTimeMs.getAndSet(now)
        // The first frame has no earlier frame to measure from, so its interval is set to 0
        // instead of the time since construction.
        val instantIntervalMs = if (currentFrameCount == 1) 0L else now - lastTime
        
        // Update timing data
        if (instantIntervalMs > 0) {
            synchronized(this) {
                intervals.add(instantIntervalMs)
                
                // Update min/max/total
                minIntervalMs = minOf(minIntervalMs, instantIntervalMs)
                maxIntervalMs = maxOf(maxIntervalMs, instantIntervalMs)
                totalIntervalMs += instantIntervalMs
                
                // Rolling window - keep only recent samples
                if (intervals.size > MAX_SAMPLES) {
                    val oldInterval = intervals.removeAt(0)
                    totalIntervalMs -= oldInterval
                }
            }
        }
        
        val stats = computeStats(now, currentFrameCount, instantIntervalMs)
        
        // Periodic logging
        if (currentFrameCount % LOG_INTERVAL == 0) {
            logStats(stats)
        }
        
        return stats
    }
    
    /**
     * Get current statistics without recording a new frame
     */
    fun getCurrentStats(): FrameRateStats {
        val now = System.currentTimeMillis()
        val currentFrameCount = frameCount.get()
        val instantIntervalMs = if (currentFrameCount > 0) {
            // With no new frame this is the time since the last one, so it keeps growing and
            // instantFps falls while frames stall.
            now - lastFrameTimeMs.get()
        } else {
            0L
        }
        
        return computeStats(now, currentFrameCount, instantIntervalMs)
    }
    
    /**
     * Reset all tracking data
     */
    fun reset() {
        val now = System.currentTimeMillis()
        // Restarting startTimeMs makes overall FPS count only the frames recorded after the reset.
        frameCount.set(0)
        startTimeMs.set(now)
        lastFrameTimeMs.set(now)
        
        synchronized(this) {
            timestamps.clear()
            intervals.clear()
            minIntervalMs = Long.MAX_VALUE
            maxIntervalMs = 0L
            totalIntervalMs = 0L
        }
        
        LipsyncLogger.i(TAG, "🔄 $name metrics reset")
    }
    
    /**
     * Compute detailed statistics
     */
    private fun computeStats(
        now: Long,
        currentFrameCount: Int,
        instantIntervalMs: Long
    ): FrameRateStats {
        val elapsedTimeMs = now - startTimeMs.get()
        
        // Calculate overall FPS
        val overallFps = if (elapsedTimeMs > 0) {
            // Frames per elapsed second since start, e.g. 60 frames in 2000 ms gives 30 FPS.
            currentFrameCount * 1000f / elapsedTimeMs
        } else {
            0f
        }
        
        // Calculate instant and average FPS
        val (averageIntervalMs, instantFps) = synchronized(this) {
            val avgInterval = if (intervals.isNotEmpty()) {
                // Integer division truncates: intervals that sum to 335 ms over 10 samples give 33
                // ms.
                totalIntervalMs / intervals.size
            } else {
                0L
            }
            
            val instant = if (instantIntervalMs > 0) {
                1000f / instantIntervalMs
            } else {
                0f
            }
            
            Pair(avgInterval, instant)
        }
        
        // A 33 ms average gives 1000 / 33 ≈ 30.3 FPS. Accuracy divides this by targetFps, so
        // against a 30 FPS target it reads about 101%.
        val averageFps = if (averageIntervalMs > 0) {
            1000f / averageIntervalMs
        } else {
            0f
        }
        
        // Calculate target interval for comparison
        val targetIntervalMs = (1000f / targetFps).toLong()
        
        // Calculate FPS accuracy relative to target
        val fpsAccuracy = if (targetFps > 0) {
            (averageFps / targetFps) * 100f
        } else {
            0f
        }
        
        // targetIntervalMs is truncated to whole milliseconds, so a 30 FPS target gives 33 ms. Min
        // is reported as 0 while it still holds the Long.MAX_VALUE marker.
        return FrameRateStats(
            name = name,
            frameCount = currentFrameCount,
            elapsedTimeMs = elapsedTimeMs,
            overallFps = overallFps,
            instantFps = instantFps,
            averageFps = averageFps,
            targetFps = targetFps,
            lastIntervalMs = instantIntervalMs,
            averageIntervalMs = averageIntervalMs,
            targetIntervalMs = targetIntervalMs,
            minIntervalMs = if (minIntervalMs == Long.MAX_VALUE) 0L else minIntervalMs,
            maxIntervalMs = maxIntervalMs,
            fpsAccuracy = fpsAccuracy
        )
    }
}
