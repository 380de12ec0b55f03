/*
 * Reports JVM heap and native heap usage through LipsyncLogger, throttled so that routine calls
 * log at most once per interval. logMemoryUsage does the measuring and logging.
 * forceGarbageCollection requests a collection between two forced calls to it. getMemoryInfo and
 * isMemoryUsageHigh compute the same heap ratio without logging or throttling. The last-log
 * timestamp is the only state shared between calls.
 */
package com.dorlania.lipsyncher.util

import android.os.Debug
import java.util.concurrent.atomic.AtomicLong

/**
 * Utility to monitor and log memory usage
 */
object MemoryMonitor {

    /**
     * Starts at 0, so the first call always logs, because the current time minus 0 far exceeds the
     * interval.
     */
    private val lastLogTimeMs = AtomicLong(0L)
    private val logIntervalMs = 1000L // Log every 1 second

    /**
     * Log current memory usage with context
     */
    fun logMemoryUsage(context: String, forceLog: Boolean = false) {
        val currentTime = System.currentTimeMillis()

        // Example: last log at 5000 and a call at 5600 gives 600 < 1000, so it is skipped; a call
        // at 6000 gives 1000, which is not less, so it logs.
        if (!forceLog && (currentTime - lastLogTimeMs.get()) < logIntervalMs) {
            return
        }

        // The timestamp is set before measuring, so a forced call also restarts the interval for
        // unforced calls.
        lastLogTimeMs.set(currentTime)

        try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            // Used memory is what the JVM has claimed minus its unused part; the percentage below
            // divides by maxMemory, the heap ceiling, not by totalMemory.
            val usedMemory = totalMemory - freeMemory

            // Native heap
            val nativeHeapSize = Debug.getNativeHeapSize()
            val nativeHeapAllocated = Debug.getNativeHeapAllocatedSize()
            val nativeHeapFree = nativeHeapSize - nativeHeapAllocated

            // Calculate percentages
            val heapUsagePercent = (usedMemory.toFloat() / maxMemory.toFloat()) * 100
            // Guards against division by zero when the native heap size reads as 0.
            val nativeHeapUsagePercent = if (nativeHeapSize > 0) {
                (nativeHeapAllocated.toFloat() / nativeHeapSize.toFloat()) * 100
            } else 0f

            // Convert to MB for readability
            val mb = 1024 * 1024

            // MB figures use integer division and so are truncated; for example, 1,572,863 bytes
            // prints as 1MB.
            LipsyncLogger.i("MemoryMonitor", "🧠 MEMORY [$context]: " +
                    "Heap: ${usedMemory / mb}/${maxMemory / mb}MB (${String.format("%.0f", heapUsagePercent)}%) | " +
                    "Native: ${nativeHeapAllocated / mb}MB (${String.format("%.0f", nativeHeapUsagePercent)}%) | " +
                    "Free: ${freeMemory / mb}MB")

            // Warning for high usage
            if (heapUsagePercent > 80) {
                // The test is strictly greater than 80, so exactly 80.0% logs no warning.
                LipsyncLogger.w("MemoryMonitor", "⚠️ HIGH MEMORY USAGE [$context]: Heap usage ${String.format("%.1f", heapUsagePercent)}% exceeds 80% threshold")
            }

        } catch (e: Exception) {
            LipsyncLogger.e("MemoryMonitor", "Error logging memory usage", e)
        }
    }

    /**
     * Force garbage collection and log before/after
     */
    fun forceGarbageCollection(context: String) {
        LipsyncLogger.i("MemoryMonitor", "🗑️ FORCE GC [$context]: Starting garbage collection...")
        // forceLog true bypasses the throttle for both the before and after samples.
        logMemoryUsage("Before GC", true)

        // System.gc is only a request, and the JVM may not collect.
        System.gc()
        System.runFinalization()

        // Give GC a moment to complete
        try {
            // A fixed 100 ms pause lets collection progress before the after sample is taken.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            // Restores the interrupt status so callers can still detect the interruption; the
            // after sample is still logged.
            Thread.currentThread().interrupt()
        }

        logMemoryUsage("After GC", true)
        LipsyncLogger.i("MemoryMonitor", "🗑️ FORCE GC [$context]: Garbage collection completed")
    }

    /**
     * Get current memory usage as a formatted string
     */
    fun getMemoryInfo(): String {
        return try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory

            val mb = 1024 * 1024
            // Same ratio as logMemoryUsage, but never throttled or logged.
            val usagePercent = (usedMemory.toFloat() / maxMemory.toFloat()) * 100

            "Heap: ${usedMemory / mb}/${maxMemory / mb}MB (${String.format("%.0f", usagePercent)}%)"
        } catch (e: Exception) {
            "Memory info unavailable"
        }
    }

    /**
     * Check if memory usage is approaching limits
     */
    fun isMemoryUsageHigh(): Boolean {
        return try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory

            // Example: 410MB used of a 512MB max gives 0.8008 > 0.8, so the result is true;
            // exactly 0.8 gives false.
            usedMemory.toFloat() / maxMemory.toFloat() > 0.8f // Consider high if >80%
        } catch (e: Exception) {
            // If reading the runtime fails, memory is reported as not high.
            false
        }
    }
}
