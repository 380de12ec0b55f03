package com.dorlania.lipsyncher.orchestration

/**
 * Enhanced system-wide configuration for lip sync operations.
 * Coordinates configuration across all subsystems with territorial separation.
 *
 * @param productionConfig Frame production configuration (territorial: Frame Generator)
 * @param displayConfig Display configuration (territorial: Sync Display)
 * @param channelConfig Message channel configuration (territorial: Message Channel)
 */
data class LipSyncSystemConfig(
    val productionConfig: FrameProductionConfig = FrameProductionConfig(),
    val displayConfig: DisplayConfig = DisplayConfig(),
    val channelConfig: ChannelConfig = ChannelConfig()
) {
    /**
     * Validates the entire system configuration.
     *
     * @return Result indicating validation success or failure
     */
    fun validate(): Result<Unit> {
        return try {
            // Exceptions thrown during validation are turned into a failed Result, so callers
            // always get a Result back and never a throw.
            LipSyncJobFactory.validateConfig(this).map { }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
