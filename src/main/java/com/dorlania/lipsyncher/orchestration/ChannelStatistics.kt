package com.dorlania.lipsyncher.orchestration

/**
 * 채널 상태 정보
 */
data class ChannelStatistics(
    val totalSent: Int, // 총 전송된 메시지 수
    val totalReceived: Int, // 총 수신된 메시지 수
    val totalDropped: Int, // 총 드롭된 메시지 수
    val currentQueueSize: Int, // 현재 큐 크기
    val maxQueueSize: Int, // 최대 큐 크기
    val throughputMps: Double, // 처리량 (Messages Per Second)
    val isActive: Boolean // 채널 활성 상태
)
