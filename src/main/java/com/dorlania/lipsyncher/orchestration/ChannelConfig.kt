package com.dorlania.lipsyncher.orchestration

/**
 * 채널 설정
 */
data class ChannelConfig(
    val maxBufferSize: Int = 100,
    val enablePriorityHandling: Boolean = true,
    val enableMessageLogging: Boolean = false,
    val statsLogIntervalMs: Long = 5000L
)
