package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.config.LipSyncConfigManager

/**
 * Display 설정
 */
data class DisplayConfig(
    val targetFps: Float = LipSyncConfigManager.targetFps, // 타겟 FPS
    val enableFpsControl: Boolean = true, // FPS 제어 활성화
    val enableProgressUpdates: Boolean = true, // 진행률 업데이트 활성화
    val frameBufferSize: Int = 10, // 프레임 버퍼 크기
    val enablePerformanceTracking: Boolean = true // 성능 추적 활성화
)
