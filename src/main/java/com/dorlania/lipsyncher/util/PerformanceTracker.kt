package com.dorlania.lipsyncher.util

import com.dorlania.lipsyncher.model.PerformanceMetrics

/**
 * Performance tracking utility
 */
class PerformanceTracker {

    /**
     * Wall-clock times from System.currentTimeMillis. A start of 0 means that phase is not running:
     * it has not been started since creation or reset, or it has been stopped since.
     */
    private var totalStartMs = 0L
    private var preprocessStartMs = 0L
    private var inferenceStartMs = 0L
    private var postprocessStartMs = 0L

    private var totalMs = 0L
    private var preprocessMs = 0L
    private var inferenceMs = 0L
    private var postprocessMs = 0L

    /**
     * Start timing total processing
     */
    fun startTotal() {
        totalStartMs = System.currentTimeMillis()
    }

    /**
     * Stop timing total processing
     */
    fun stopTotal() {
        // If the phase is not running, stop leaves the previous duration untouched.
        if (totalStartMs > 0) {
            totalMs = System.currentTimeMillis() - totalStartMs
            totalStartMs = 0L
        }
    }

    /**
     * Start timing preprocessing
     */
    fun startPreprocess() {
        preprocessStartMs = System.currentTimeMillis()
    }

    /**
     * Stop timing preprocessing
     */
    fun stopPreprocess() {
        if (preprocessStartMs > 0) {
            preprocessMs = System.currentTimeMillis() - preprocessStartMs
            preprocessStartMs = 0L
        }
    }

    /**
     * Start timing inference
     */
    fun startInference() {
        inferenceStartMs = System.currentTimeMillis()
    }

    /**
     * Stop timing inference
     */
    fun stopInference() {
        if (inferenceStartMs > 0) {
            inferenceMs = System.currentTimeMillis() - inferenceStartMs
            inferenceStartMs = 0L
        }
    }

    /**
     * Start timing postprocessing
     */
    fun startPostprocess() {
        postprocessStartMs = System.currentTimeMillis()
    }

    /**
     * Stop timing postprocessing
     */
    fun stopPostprocess() {
        if (postprocessStartMs > 0) {
            postprocessMs = System.currentTimeMillis() - postprocessStartMs
            postprocessStartMs = 0L
        }
    }

    /**
     * Stop all timing
     */
    fun stopAll() {
        // Each stop measures only a running phase, so stopAll keeps an already stopped phase's
        // duration: inference started at 100 and stopped at 150 gives 50, and stopAll at 300
        // leaves it at 50.
        stopTotal()
        stopPreprocess()
        stopInference()
        stopPostprocess()
    }

    /**
     * Get performance metrics
     */
    fun getMetrics(): PerformanceMetrics {
        return PerformanceMetrics(
            totalTime = totalMs,
            preprocessTime = preprocessMs,
            inferenceTime = inferenceMs,
            postprocessTime = postprocessMs
        )
    }

    /**
     * Reset all timing values
     */
    fun reset() {
        // Start times are cleared as well, so stops called before the next start leave every
        // duration at 0.
        totalMs = 0L
        preprocessMs = 0L
        inferenceMs = 0L
        postprocessMs = 0L
        totalStartMs = 0L
        preprocessStartMs = 0L
        inferenceStartMs = 0L
        postprocessStartMs = 0L
    }

    /**
     * Get formatted performance summary
     */
    fun getSummary(): String {
        return "Total: ${totalMs}ms, " +
                "Preprocess: ${preprocessMs}ms, " +
                "Inference: ${inferenceMs}ms, " +
                "Postprocess: ${postprocessMs}ms"
    }
}
