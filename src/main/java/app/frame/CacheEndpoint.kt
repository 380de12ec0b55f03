package app.frame

/**
 * Snapshot of one decode-ahead cache consumer for telemetry.
 */
data class CacheEndpoint(
    val isActive: Boolean, val anchorIndex: Int, val windowSize: Int, val readyCount: Int,
    val isCurrentReady: Boolean
)
