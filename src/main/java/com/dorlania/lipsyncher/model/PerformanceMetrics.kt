/*
 * Holds millisecond durations for the whole run and its preprocess, inference and postprocess
 * stages, each defaulting to zero, and prints them on one labeled line.
 */
package com.dorlania.lipsyncher.model

/**
 * Performance metrics for the lip sync pipeline
 */
data class PerformanceMetrics(
    val totalTime: Long = 0L,
    val preprocessTime: Long = 0L,
    val inferenceTime: Long = 0L,
    val postprocessTime: Long = 0L
) {
    override fun toString(): String {
        return "Total: ${totalTime}ms, " +
                "Preprocess: ${preprocessTime}ms, " +
                "Inference: ${inferenceTime}ms, " +
                "Postprocess: ${postprocessTime}ms"
    }
}
