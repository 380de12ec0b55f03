package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.config.LipSyncConfigManager

/**
 * 🎬 Frame Production Configuration
 * 
 * Producer job için gerekli konfigürasyon
 */
data class FrameProductionConfig(
    /** Başlangıç video kare numarası */
    val startVideoFrame: Int = 0,
    
    /** Toplam ses kareleri */
    val totalAudioFrames: Int = 0,
    
    /** Hedef FPS */
    val targetFps: Float = LipSyncConfigManager.targetFps,
    
    /** Ses başlangıç zamanı */
    val audioStartTime: Long = 0L,
    
    /** Performance tracking aktif mi? */
    val enablePerformanceTracking: Boolean = true,
    
    /** Progress reporting aktif mi? */
    val enableProgressReporting: Boolean = true,
    
    /** Maksimum kuyruk boyutu */
    val maxQueueSize: Int = 100
)
