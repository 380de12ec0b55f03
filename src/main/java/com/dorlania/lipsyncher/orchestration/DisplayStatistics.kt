package com.dorlania.lipsyncher.orchestration

/**
 * Display 통계 정보
 */
data class DisplayStatistics(
    val totalFramesDisplayed: Int = 0, // 총 표시된 프레임 수
    val totalDisplayTimeMs: Long = 0, // 총 표시 시간 (ms)
    val currentFps: Float = 0f, // 현재 FPS
    val targetFps: Float = 0f, // 타겟 FPS
    val droppedFrames: Int = 0, // 드롭된 프레임 수
    val displayLatencyMs: Float = 0f // 표시 지연 (ms)
)
