/*
 * Holds one process-wide LipSyncConfig and exposes its fields through read-only properties and
 * setter functions. Every setter, and every property getter except isDebugModeEnabled and
 * isInitialized, first calls ensureInitialized, so reads and writes work even if initialize was
 * never called. Setters never change the config object in place: each builds a copy with one field
 * changed, swaps activeConfig to it and logs the old and new values. Some values are sanitized
 * along the way: audio speed is clamped to 0.8–1.5 and decode lookahead frame counts are floored
 * at zero.
 */
package com.dorlania.lipsyncher.config

import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * 애플리케이션 전체에서 공통으로 사용되는 설정을 관리하는 싱글톤 클래스.
 * 모든 설정은 런타임에 변경될 수 있습니다.
 */
object LipSyncConfigManager {
    /**
     * Upper bound for sanitizeAudioPlaybackSpeed; a request of 2.0f is stored as 1.5f.
     */
    private const val MAX_AUDIO_PLAYBACK_SPEED = 1.5f
    /**
     * Lower bound for sanitizeAudioPlaybackSpeed; a request of 0.5f is stored as 0.8f.
     */
    private const val MIN_AUDIO_PLAYBACK_SPEED = 0.8f

    /**
     * Set to true only inside initialize and never reset, so defaults are installed at most once
     * per process.
     */
    private var initialized = false
    // 기본 설정값으로 초기화된 설정 객체
    private var activeConfig: LipSyncConfig = LipSyncConfig()

    /**
     * Lazy guard used by the getters and setters. On first use without an explicit initialize
     * call, it logs a warning and then installs defaults. Afterwards it does nothing, so calling
     * it on every access costs only a flag check.
     */
    fun ensureInitialized() {
        if (!initialized) {
            LipsyncLogger.w(
                "LipSyncConfigManager",
                "Configuration accessed before initialization, using default values"
            )
            // Runs before any setter copies activeConfig, so a value set before startup is not
            // overwritten later by initialize's fresh defaults.
            initialize()
        }
    }

    /**
     * All guarded getters follow this pattern: make sure defaults exist, then read the current
     * snapshot. Because setters replace activeConfig rather than mutating it, each read sees one
     * whole config.
     */
    val audioPlaybackSpeed: Float
        get() {
            ensureInitialized()
            return activeConfig.audioPlaybackSpeed
        }

    val chunkBufferSize: Int
        get() {
            ensureInitialized()
            return activeConfig.chunkBufferSize
        }

    /**
     * 현재 설정 객체를 반환합니다.
     */
    val config: LipSyncConfig
        get() {
            // Returns the current snapshot object. A later setter call replaces activeConfig and
            // does not change an instance already returned here.
            ensureInitialized()
            return activeConfig
        }

    val displayDecodeLookaheadFrames: Int
        get() {
            ensureInitialized()
            // Floors the value at read time as well, so a negative default never reaches callers;
            // for example, -3 is returned as 0.
            return activeConfig.displayDecodeLookaheadFrames.coerceAtLeast(0)
        }

    // Frame Timing Parameters - 프레임타이밍 관련 parameter
    val frameDurationMs: Long
        get() {
            ensureInitialized()
            return activeConfig.frameDurationMs
        }

    // Frame Queue Parameters - 프레임 큐 관련 parameter
    val frameQueueCapacity: Int
        get() {
            ensureInitialized()
            return activeConfig.frameQueueCapacity
        }

    val isColorArrangeModeEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.colorArrangeMode
        }

    /**
     * Reads activeConfig directly without ensureInitialized, so it never logs the warning or sets
     * the initialized flag. Before initialization it still returns the field from the
     * LipSyncConfig() built at declaration.
     */
    val isDebugModeEnabled: Boolean
        get() = activeConfig.isDebugModeEnabled

    val isExperimentalMediaCodecYuvPreloadEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.experimentalMediaCodecYuvPreloadEnabled
        }

    val isHardwareAccelerationEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.useHardwareAcceleration
        }

    /**
     * Check if the LipSyncConfigManager is initialized
     */
    val isInitialized: Boolean
        get() = initialized

    val isJpegCompressionEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.jpegCompressionEnabled
        }

    val isSharpeningEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.isSharpeningEnabled
        }

    val isSmartThreadManagementEnabled: Boolean
        get() {
            ensureInitialized()
            return activeConfig.useSmartThreadManagement
        }

    // JPEGCompression
    val jpegDisplayQuality: Int
        get() {
            ensureInitialized()
            return activeConfig.jpegDisplayQuality
        }

    // JPEGCompression
    val jpegStorageQuality: Int
        get() {
            ensureInitialized()
            return activeConfig.jpegStorageQuality
        }

    // Performance Parameters
    val maxPostProcessingThreads: Int
        get() {
            ensureInitialized()
            return activeConfig.maxPostProcessingThreads
        }

    // Mel spectrogram overlap duration
    val melOverlapDurationMs: Long
        get() {
            ensureInitialized()
            return activeConfig.melOverlapDurationMs
        }

    val preloadThreshold: Int
        get() {
            ensureInitialized()
            return activeConfig.preloadThreshold
        }

    val producerDecodeLookaheadFrames: Int
        get() {
            ensureInitialized()
            // Same read-time floor as displayDecodeLookaheadFrames: any negative stored value is
            // returned as 0.
            return activeConfig.producerDecodeLookaheadFrames.coerceAtLeast(0)
        }

    // Post Processing Parameters
    val sharpeningIntensity: Float
        get() {
            ensureInitialized()
            return activeConfig.sharpeningIntensity
        }

    // Frame Timing Parameters - 프레임타이밍 관련 parameter
    val targetFps: Float
        get() {
            ensureInitialized()
            return activeConfig.targetFps
        }

    /**
     * 앱 시작 시 호출하여 설정 관리자를 기본 설정으로 초기화합니다.
     */
    fun initialize() {
        // Later calls are no-ops, so calling initialize again never resets values changed through
        // the setters.
        if (!initialized) {
            // Replaces the declaration-time instance with a fresh default config before the flag
            // is set and the values are logged.
            activeConfig = LipSyncConfig()

            initialized = true
            LipsyncLogger.i(
                "LipSyncConfigManager",
                "Initialized with default config: targetFps=${activeConfig.targetFps}, " +
                    "frameDurationMs=${activeConfig.frameDurationMs}, " +
                    "useHardwareAcceleration=${activeConfig.useHardwareAcceleration}, " +
                    "preloadThreshold=${activeConfig.preloadThreshold}, " +
                    "displayDecodeLookaheadFrames=${activeConfig.displayDecodeLookaheadFrames}, " +
                    "producerDecodeLookaheadFrames=${activeConfig.producerDecodeLookaheadFrames}, " +
                    "frameQueueCapacity=${activeConfig.frameQueueCapacity}, " +
                    "maxPostProcessingThreads=${activeConfig.maxPostProcessingThreads}, " +
                    "useSmartThreadManagement=${activeConfig.useSmartThreadManagement}, " +
                    "frameBufferThreshold=${activeConfig.frameBufferThreshold}, " +
                    "sharpeningIntensity=${activeConfig.sharpeningIntensity}, " +
                    "colorArrangeMode=${activeConfig.colorArrangeMode}, " +
                    "jpegCompressionEnabled=${activeConfig.jpegCompressionEnabled}, " +
                    "jpegStorageQuality=${activeConfig.jpegStorageQuality}, " +
                    "jpegDisplayQuality=${activeConfig.jpegDisplayQuality}, " +
                    "experimentalMediaCodecYuvPreloadEnabled=${activeConfig.experimentalMediaCodecYuvPreloadEnabled}, " +
                    "audioPlaybackSpeed=${activeConfig.audioPlaybackSpeed}"
            )
        }
    }

    /**
     * Pure clamp with no state access, so callers can preview the value a request would be stored
     * as. For example, 1.2f passes through unchanged.
     */
    fun sanitizeAudioPlaybackSpeed(speed: Float): Float =
        speed.coerceIn(MIN_AUDIO_PLAYBACK_SPEED, MAX_AUDIO_PLAYBACK_SPEED)

    /**
     * Returns the value actually stored, which can differ from the request after clamping. For
     * example, asking for 3.0f returns 1.5f.
     */
    fun setAudioPlaybackSpeed(speed: Float): Float {
        ensureInitialized()
        val sanitized = sanitizeAudioPlaybackSpeed(speed)
        val old = activeConfig.audioPlaybackSpeed
        // Like every setter here, builds a modified copy and swaps the reference instead of
        // mutating the shared config.
        activeConfig = activeConfig.copy(audioPlaybackSpeed = sanitized)

        LipsyncLogger.i("LipSyncConfigManager", "Audio playback speed changed: $old → ${activeConfig.audioPlaybackSpeed}")
        return activeConfig.audioPlaybackSpeed
    }

    /**
     * 비디오 프레임에 색상 방향 전환 모드를 설정합니다.
     */
    fun setColorArrangeMode(enabled: Boolean) {
        ensureInitialized()
        val oldValue = activeConfig.colorArrangeMode
        activeConfig = activeConfig.copy(colorArrangeMode = enabled)

        LipsyncLogger.i("LipSyncConfigManager", "Color arrange mode changed: $oldValue → ${activeConfig.colorArrangeMode}")
    }

    fun setDisplayDecodeLookaheadFrames(lookaheadFrames: Int) {
        ensureInitialized()
        // Negative lookahead requests are stored as 0, matching the floor the getter applies.
        val sanitized = lookaheadFrames.coerceAtLeast(0)
        val old = activeConfig.displayDecodeLookaheadFrames
        activeConfig = activeConfig.copy(displayDecodeLookaheadFrames = sanitized)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Display decode lookahead changed: $old → ${activeConfig.displayDecodeLookaheadFrames}"
        )
    }

    fun setExperimentalMediaCodecYuvPreloadEnabled(enabled: Boolean) {
        ensureInitialized()
        val oldValue = activeConfig.experimentalMediaCodecYuvPreloadEnabled
        activeConfig = activeConfig.copy(experimentalMediaCodecYuvPreloadEnabled = enabled)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Experimental MediaCodec YUV preload changed: $oldValue → ${activeConfig.experimentalMediaCodecYuvPreloadEnabled}"
        )
    }

    /**
     * 비디오 프레임의 하드웨어 가속을 설정합니다.
     */
    fun setHardwareAcceleration(enabled: Boolean) {
        ensureInitialized()
        val oldValue = activeConfig.useHardwareAcceleration
        activeConfig = activeConfig.copy(useHardwareAcceleration = enabled)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Hardware acceleration changed: $oldValue → ${activeConfig.useHardwareAcceleration}"
        )
    }

    fun setJpegCompressionEnabled(enabled: Boolean) {
        ensureInitialized()
        val old = activeConfig.jpegCompressionEnabled
        activeConfig = activeConfig.copy(jpegCompressionEnabled = enabled)

        LipsyncLogger.i("LipSyncConfigManager", "JPEG compression enabled changed: $old → ${activeConfig.jpegCompressionEnabled}")
    }

    /**
     * The threshold is stored as given, with no clamping. The log includes frameQueueCapacity so
     * the two values can be compared when reading it.
     */
    fun setPreloadThreshold(threshold: Int) {
        ensureInitialized()
        val oldValue = activeConfig.preloadThreshold
        activeConfig = activeConfig.copy(preloadThreshold = threshold)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Preload threshold changed: $oldValue → ${activeConfig.preloadThreshold} (frameQueueCapacity=${activeConfig.frameQueueCapacity})"
        )
    }

    fun setProducerDecodeLookaheadFrames(lookaheadFrames: Int) {
        ensureInitialized()
        // Same zero floor as the display lookahead setter; for example, -5 is stored as 0.
        val sanitized = lookaheadFrames.coerceAtLeast(0)
        val old = activeConfig.producerDecodeLookaheadFrames
        activeConfig = activeConfig.copy(producerDecodeLookaheadFrames = sanitized)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Producer decode lookahead changed: $old → ${activeConfig.producerDecodeLookaheadFrames}"
        )
    }

    fun setSharpeningEnabled(enabled: Boolean) {
        ensureInitialized()
        val oldValue = activeConfig.isSharpeningEnabled
        activeConfig = activeConfig.copy(isSharpeningEnabled = enabled)

        LipsyncLogger.i("LipSyncConfigManager", "Sharpening enabled changed: $oldValue → ${activeConfig.isSharpeningEnabled}")
    }

    /**
     * 비디오 프레임의 선명도 강화 강도 설정
     */
    fun setSharpeningIntensity(intensity: Float) {
        ensureInitialized()
        val oldValue = activeConfig.sharpeningIntensity
        // The intensity is stored without any range check.
        activeConfig = activeConfig.copy(sharpeningIntensity = intensity)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Sharpening intensity changed: $oldValue → ${activeConfig.sharpeningIntensity}"
        )
    }

    /**
     * 목표 FPS(초당 프레임 수)를 설정합니다.
     */
    fun setTargetFps(fps: Float) {
        ensureInitialized()
        val oldValue = activeConfig.targetFps
        // The fps value is stored without validation. The log that follows reads frameDurationMs
        // from the new config after the copy, not from the old one.
        activeConfig = activeConfig.copy(targetFps = fps)

        LipsyncLogger.i(
            "LipSyncConfigManager",
            "Target FPS changed: $oldValue → ${activeConfig.targetFps} (frame duration: ${activeConfig.frameDurationMs}ms)"
        )
    }
}
