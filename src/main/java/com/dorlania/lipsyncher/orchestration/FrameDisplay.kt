package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.sync.LipSyncData

/**
 * 프레임 디스플레이 인터페이스
 */
interface FrameDisplay : LipSyncJob, MessageConsumer {
    /**
     * Display 설정
     */
    fun configure(config: DisplayConfig)
    
    /**
     * 프레임 업데이트 콜백 설정
     */
    fun setFrameUpdateCallback(callback: (LipSyncData) -> Unit)
    
    /**
     * Display 통계 정보
     */
    fun getDisplayStatistics(): DisplayStatistics
}
