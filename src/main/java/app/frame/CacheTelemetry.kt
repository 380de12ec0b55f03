/*
 * Snapshot of cache size, desired size, in-flight and waiter counts, plus display and producer
 * endpoints.
 */
package app.frame

data class CacheTelemetry(
    val cacheSize: Int, val desiredSize: Int, val inFlightCount: Int, val waiterCount: Int,
    val display: CacheEndpoint, val producer: CacheEndpoint
)
