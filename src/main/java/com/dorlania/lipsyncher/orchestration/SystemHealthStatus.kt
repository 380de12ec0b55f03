package com.dorlania.lipsyncher.orchestration

/**
 * System health status for monitoring
 */
data class SystemHealthStatus(
    val isProducerHealthy: Boolean,
    val isDisplayHealthy: Boolean,
    val channelStats: ChannelStatistics,
    val coordinatorStatus: JobHealthStatus
)
