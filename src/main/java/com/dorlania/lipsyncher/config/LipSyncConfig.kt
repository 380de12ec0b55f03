package com.dorlania.lipsyncher.config

/**
 * LipSync 配置类
 */
data class LipSyncConfig(
    // === 基础配置 ===
    var chunkBufferSize: Int = 3,

    // === FPS控制配置 ===
    var targetFps: Float = 30.0f,                    // FPS目标帧率设置

    // === 硬件加速配置 ===
    var useHardwareAcceleration: Boolean = true,     // 硬件加速设置 - 默认启用
    var preloadThreshold: Int = 0,                   // 预加载阈值，大于0时启用预加载模式

    // === 帧率控制与序列预测配置 ===
    var displayDecodeLookaheadFrames: Int = 5,        // 显示端解码的前瞻窗口
    var producerDecodeLookaheadFrames: Int = 5,       // 预处理端解码前瞻窗口
    var maxPostProcessingThreads: Int = -1,           // 后处理线程数，-1为自动
    var useSmartThreadManagement: Boolean = true,    // 启用智能线程管理
    var frameBufferThreshold: Int = 1,               // 预读取缓冲阈值

    // === Encoder Mel Overlap Preservation ===
    // mel 边界重叠时长，此处为默认值 25ms
    var melOverlapDurationMs: Long = 25L,

    // === 锐化配置 ===
    var sharpeningIntensity: Float = 0.85f,           // 锐化强度 0.0-1.0
    var isSharpeningEnabled: Boolean = false,         // 是否启用锐化

    // === 调色顺序配置 ===
    var colorArrangeMode: Boolean = false,

    // === JPEG压缩配置 ===
    var jpegCompressionEnabled: Boolean = true,      // JPEG压缩开关
    var jpegStorageQuality: Int = 95,                 // 存储质量，用于内存存储
    var jpegDisplayQuality: Int = 92,                 // 显示质量，用于实际显示
    var experimentalMediaCodecYuvPreloadEnabled: Boolean = true,
    var audioPlaybackSpeed: Float = 1.0f
) {
    // === 调试配置 ===
    val isDebugModeEnabled: Boolean = true            // 调试模式开关

    /**
     * 计算帧间隔（毫秒）
     */
    val frameDurationMs: Long get() {
        // The fractional part is dropped, so 30 fps gives 1000/30 = 33.33, stored as 33 ms. A
        // targetFps of 0 divides to Infinity, which converts to Long.MAX_VALUE.
        return (1000f / targetFps).toLong()
    }

    /**
     * 计算帧队列总容量
     */
    val frameQueueCapacity: Int get() {
        // Zero or a negative threshold means preloading is off, so the capacity falls back to a
        // fixed size.
        return if (preloadThreshold > 0) {
            // For example, a threshold of 10 gives a capacity of 25.
            preloadThreshold + 15  // 预加载模式：容量为队列下限 + 15
        } else {
            20  // 默认模式：20帧容量
        }
    }
}
