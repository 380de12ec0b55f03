/*
 * Builds the lip-sync producer, display and message-channel objects, and puts each one behind the
 * same gate. The config is checked by validateConfig. A failure is logged and rethrown as
 * IllegalArgumentException, and only then is the object constructed (and, for the two jobs,
 * configured). validateConfig returns a Result instead of throwing, so it can also be used to
 * check a config without building anything. A LipSyncSystemConfig is checked by recursing into its
 * three parts in a fixed order and stopping at the first failure. The object holds no state of its
 * own, so its methods can be called in any order.
 */
package com.dorlania.lipsyncher.orchestration

import android.content.Context
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * 🏭 Lip Sync Job Factory
 * 
 * Yapılandırma doğrulama
 */
object LipSyncJobFactory {
    
    /**
     * Frame Producer oluşturur
     * @param context Android Context
     * @param config Production configuration
     * @param lipSyncOrchestrator Orchestrator instance
     * @return Frame producer instance
     */
    fun createFrameProducer(
        context: Context,
        config: FrameProductionConfig = FrameProductionConfig(),
        lipSyncOrchestrator: LipSyncOrchestrator
    ): FrameProducer {
        LipsyncLogger.i("LipSyncJobFactory", "🏭 Creating FrameProducerJob...")
        LipsyncLogger.d("LipSyncJobFactory", "📋 Production config: $config")
        
        // Yapılandırmayı doğrula
        val validationResult = validateConfig(config)
        // Validation runs before any instance exists, so a rejected config never yields a job. The
        // Result's exception message is folded into the thrown one, e.g. "Invalid production
        // configuration: Target FPS too high (max 60), got: 75.0".
        if (validationResult.isFailure) {
            val error = validationResult.exceptionOrNull()
            val errorMessage = "Invalid production configuration: ${error?.message}"
            LipsyncLogger.e("LipSyncJobFactory", "❌ $errorMessage")
            throw IllegalArgumentException(errorMessage)
        }
        LipsyncLogger.d("LipSyncJobFactory", "✅ Production configuration validated")
        
        LipsyncLogger.d("LipSyncJobFactory", "Creating FrameProducerJob instance...")
        // The orchestrator passed in is handed straight to the job; the factory keeps no reference
        // to it.
        val producer = FrameProducerJob(context, lipSyncOrchestrator)
        
        LipsyncLogger.d("LipSyncJobFactory", "Configuring producer with validated config...")
        // configure runs right after construction with the config that just passed validation, so
        // the caller gets back a producer that is already configured.
        producer.configure(config)
        
        LipsyncLogger.i("LipSyncJobFactory", "✅ FrameProducerJob created successfully")
        return producer
    }
    
    /**
     * Frame Display oluşturur
     * @param context Android Context
     * @param config Display configuration
     * @param lipSyncOrchestrator Orchestrator instance
     * @return Frame display instance
     */
    fun createFrameDisplay(
        context: Context,
        config: DisplayConfig = DisplayConfig(),
        lipSyncOrchestrator: LipSyncOrchestrator
    ): FrameDisplay {
        LipsyncLogger.i("LipSyncJobFactory", "🏭 Creating DisplayJob...")
        LipsyncLogger.d("LipSyncJobFactory", "📋 Display config: $config")
        
        // Yapılandırmayı doğrula
        val validationResult = validateConfig(config)
        // Same gate as for the producer: a DisplayConfig with frameBufferSize 0 is thrown as
        // "Invalid display configuration: Frame buffer size must be positive, got: 0".
        if (validationResult.isFailure) {
            val error = validationResult.exceptionOrNull()
            val errorMessage = "Invalid display configuration: ${error?.message}"
            LipsyncLogger.e("LipSyncJobFactory", "❌ $errorMessage")
            throw IllegalArgumentException(errorMessage)
        }
        LipsyncLogger.d("LipSyncJobFactory", "✅ Display configuration validated")
        
        LipsyncLogger.d("LipSyncJobFactory", "Creating DisplayJob instance...")
        val display = DisplayJob(context, lipSyncOrchestrator)
        
        LipsyncLogger.d("LipSyncJobFactory", "Configuring display with validated config...")
        // As with the producer, the display is configured before it is returned, using the
        // validated config.
        display.configure(config)
        
        LipsyncLogger.i("LipSyncJobFactory", "✅ DisplayJob created successfully")
        return display
    }
    
    /**
     * Message Channel Manager oluşturur
     * @param config Channel configuration
     * @return Message channel manager instance
     */
    fun createMessageChannelManager(
        config: ChannelConfig = ChannelConfig()
    ): MessageChannelManager {
        LipsyncLogger.i("LipSyncJobFactory", "🏭 Creating MessageChannelManager...")
        LipsyncLogger.d("LipSyncJobFactory", "📋 Channel config: $config")
        
        // Yapılandırmayı doğrula
        val validationResult = validateConfig(config)
        if (validationResult.isFailure) {
            val error = validationResult.exceptionOrNull()
            val errorMessage = "Invalid channel configuration: ${error?.message}"
            LipsyncLogger.e("LipSyncJobFactory", "❌ $errorMessage")
            throw IllegalArgumentException(errorMessage)
        }
        LipsyncLogger.d("LipSyncJobFactory", "✅ Channel configuration validated")
        
        LipsyncLogger.d("LipSyncJobFactory", "Creating MessageChannelManager instance...")
        // Only maxBufferSize, enablePriorityHandling and enableMessageLogging reach the
        // constructor; statsLogIntervalMs is checked in validateConfig but is not among these
        // arguments.
        val channelManager = MessageChannelManager(
            maxBufferSize = config.maxBufferSize,
            enablePriorityHandling = config.enablePriorityHandling,
            enableMessageLogging = config.enableMessageLogging
        )
        
        LipsyncLogger.i("LipSyncJobFactory", "✅ MessageChannelManager created successfully")
        return channelManager
    }
    
    /**
     * Yapılandırmayı doğrular
     * @param config Doğrulanacak yapılandırma
     * @return Doğrulama sonucu
     */
    internal fun validateConfig(config: Any): Result<Boolean> {
        // Each failing check uses return, which leaves validateConfig at once. Checks therefore
        // run top to bottom and only the first broken rule is reported; the when's value is used
        // only on the success path.
        return when (config) {
            is FrameProductionConfig -> {
                // Production config doğrulama
                if (config.targetFps <= 0) {
                    // The Float is compared with Int literals through Kotlin's numeric compareTo,
                    // and the allowed range is (0, 60]: 60.0 passes and 60.5 fails. Because the
                    // default targetFps comes from LipSyncConfigManager, a default-built config
                    // passes only if that value lies in this range.
                    return Result.failure(IllegalArgumentException("Target FPS must be positive, got: ${config.targetFps}"))
                }
                if (config.targetFps > 60) {
                    return Result.failure(IllegalArgumentException("Target FPS too high (max 60), got: ${config.targetFps}"))
                }
                // maxQueueSize must be within 1..1000: the default 100 passes, 1000 passes, and
                // 1001 fails.
                if (config.maxQueueSize <= 0) {
                    return Result.failure(IllegalArgumentException("Max queue size must be positive, got: ${config.maxQueueSize}"))
                }
                if (config.maxQueueSize > 1000) {
                    return Result.failure(IllegalArgumentException("Max queue size too large (max 1000), got: ${config.maxQueueSize}"))
                }
                // Only startVideoFrame is bounded here; totalAudioFrames and audioStartTime have
                // no check, so negative values in them pass.
                if (config.startVideoFrame < 0) {
                    return Result.failure(IllegalArgumentException("Start video frame must be non-negative, got: ${config.startVideoFrame}"))
                }
                
                LipsyncLogger.d("LipSyncJobFactory", "✅ FrameProductionConfig validation passed")
                Result.success(true)
            }
            
            is DisplayConfig -> {
                // Display config doğrulama
                if (config.targetFps <= 0) {
                    return Result.failure(IllegalArgumentException("Target FPS must be positive, got: ${config.targetFps}"))
                }
                if (config.targetFps > 60) {
                    return Result.failure(IllegalArgumentException("Target FPS too high (max 60), got: ${config.targetFps}"))
                }
                // The display buffer is limited to 1..100, a tighter cap than the production
                // queue's 1000.
                if (config.frameBufferSize <= 0) {
                    return Result.failure(IllegalArgumentException("Frame buffer size must be positive, got: ${config.frameBufferSize}"))
                }
                if (config.frameBufferSize > 100) {
                    return Result.failure(IllegalArgumentException("Frame buffer size too large (max 100), got: ${config.frameBufferSize}"))
                }
                
                LipsyncLogger.d("LipSyncJobFactory", "✅ DisplayConfig validation passed")
                Result.success(true)
            }
            
            is ChannelConfig -> {
                // Channel config doğrulama
                if (config.maxBufferSize <= 0) {
                    // maxBufferSize must be within 1..10000. statsLogIntervalMs must be at least
                    // 1, so an interval of 0 is rejected.
                    return Result.failure(IllegalArgumentException("Max buffer size must be positive, got: ${config.maxBufferSize}"))
                }
                if (config.maxBufferSize > 10000) {
                    return Result.failure(IllegalArgumentException("Max buffer size too large (max 10000), got: ${config.maxBufferSize}"))
                }
                if (config.statsLogIntervalMs <= 0) {
                    return Result.failure(IllegalArgumentException("Stats log interval must be positive, got: ${config.statsLogIntervalMs}"))
                }
                
                LipsyncLogger.d("LipSyncJobFactory", "✅ ChannelConfig validation passed")
                Result.success(true)
            }
            
            is LipSyncSystemConfig -> {
                // System config doğrulama (tüm alt config'leri doğrula)
                val productionResult = validateConfig(config.productionConfig)
                // Sub-configs are checked in the order production, display, channel. The first
                // failing Result is returned unchanged, so its message does not say which part of
                // the system config failed.
                if (productionResult.isFailure) return productionResult
                
                val displayResult = validateConfig(config.displayConfig)
                if (displayResult.isFailure) return displayResult
                
                val channelResult = validateConfig(config.channelConfig)
                if (channelResult.isFailure) return channelResult
                
                // Cross-validation
                if (config.productionConfig.targetFps != config.displayConfig.targetFps) {
                    // An FPS mismatch only logs a warning and does not fail validation. The
                    // comparison uses exact Float inequality, so 29.97 against 30.0 warns while
                    // the system config still validates.
                    LipsyncLogger.w("LipSyncJobFactory", "⚠️ Production and display FPS mismatch: ${config.productionConfig.targetFps} vs ${config.displayConfig.targetFps}")
                }
                
                LipsyncLogger.d("LipSyncJobFactory", "✅ LipSyncSystemConfig validation passed")
                Result.success(true)
            }
            
            else -> {
                // Any other type passes, including objects that are not configs at all, so a
                // mistyped argument is never rejected here.
                LipsyncLogger.d("LipSyncJobFactory", "✅ Unknown config type, assuming valid")
                Result.success(true)
            }
        }
    }
}
