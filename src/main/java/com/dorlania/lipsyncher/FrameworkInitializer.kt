/*
 * Brings the lip-sync API to READY for one avatar through phases in a fixed order: processors and
 * configuration once, then models and buffers via app.hash.parallelInit, then a benchmark and
 * optional JPEG compression when the avatar changed, then a decode-state reset, then creating or
 * reusing the orchestrator and starting display in idle mode. api.loadedAvatarPath is the shared
 * marker: empty means first run, and its value decides which phases are skipped. Phases are timed
 * through one Ref.LongRef, and each failure sets ERROR and returns a failed Result.
 */
package com.dorlania.lipsyncher

import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.orchestration.LipSyncSystemConfig
import com.dorlania.lipsyncher.process.OptimizedImageProcessor
import com.dorlania.lipsyncher.process.Wav2LipPostProcessor
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.dorlania.lipsyncher.util.PipelineBenchmark
import kotlin.jvm.internal.Ref

/**
 * Helper for Framework Initialization Logic
 */
class FrameworkInitializer(
    private val api: LipSyncAPI,
    private val context: android.content.Context,
    private val avatarPath: String
) {
    /**
     * Logs time since the previous phase boundary and since startMs, then moves the boundary to
     * now, so the next call measures only its own phase. Example: startMs 1000, boundary 1200, now
     * 1500 logs phaseMs=300, totalMs=500.
     */
    private fun logInitPhase(phaseTimer: Ref.LongRef, startMs: Long, label: String) {
        val nowMs = System.currentTimeMillis()
        LipsyncLogger.i("LipSyncAPI", "⏱️ Initialize phase completed: ${label} phaseMs=${nowMs - phaseTimer.element}, totalMs=${nowMs - startMs}")
        phaseTimer.element = nowMs
    }

    suspend fun run(): Result<Boolean> {
        return try {
            val startTimeMs = System.currentTimeMillis()
            // A mutable Long box lets logInitPhase advance the shared phase boundary across calls.
            val phaseTimer = Ref.LongRef().apply { element = startTimeMs }
            LipsyncLogger.i("LipSyncAPI", "🚀 Initializing LipSync Framework (Enhanced + Race Condition Fix)")

        // Store context
        api.context = context
        api.setState(LipSyncAPI.LipSyncState.INITIALIZING)
        api.setStatus("Initializing enhanced system...")

        // ==========================================================================
        // 🎯 STEP 0: Initialize PreProcessor and PostProcessor (Global Singletons, ✅ Create only once)
        // ==========================================================================
        if (api.preProcessor == null) {
            // Both processors are created together, keyed only on preProcessor being null;
            // postProcessor is not checked on its own.
            api.preProcessor = Wav2LipPreProcessor()
            api.postProcessor = Wav2LipPostProcessor()
            LipsyncLogger.d("LipSyncAPI", "Phase 0/5: Created singleton PreProcessor and PostProcessor")
        } else {
            LipsyncLogger.d("LipSyncAPI", "Phase 0/5: Reusing existing PreProcessor and PostProcessor")
        }

        // Step 1: Initialize centralized LipSync configuration (✅ Create only once)
        if (api.loadedAvatarPath == "") {
            // An empty loadedAvatarPath marks the first initialization; later runs skip
            // LipSyncConfigManager.initialize, so configuration carries over when the avatar
            // changes.
            LipsyncLogger.d("LipSyncAPI", "Phase 1/5: Initializing LipSync Configuration...")
            LipSyncConfigManager.initialize()
        } else {
            LipsyncLogger.d("LipSyncAPI", "Phase 1/5: LipSync Configuration already initialized")
        }
        logInitPhase(phaseTimer, startTimeMs, "bootstrap")

        // Step 2: Verify and initialize required models and buffers
        LipsyncLogger.d("LipSyncAPI", "Phase 2/5: Verifying and initializing required models and buffers...")
        val modelsPhaseStartMs = System.currentTimeMillis()
        
        // Yields two Results, models first and buffers second. They are checked in that order, so
        // a model failure is reported even if buffers also failed.
        val (modelsResult, buffersResult) = app.hash.parallelInit(api, context, avatarPath, startTimeMs)

        if (modelsResult.isFailure) {
            val error = modelsResult.exceptionOrNull()
            val errorMsg = "Failed to initialize required models: ${error?.message}"
            LipsyncLogger.e("LipSyncAPI", errorMsg)
            api.setState(LipSyncAPI.LipSyncState.ERROR)
            api.setError(errorMsg)
            return Result.failure(error ?: Exception(errorMsg))
        }
        if (buffersResult.isFailure) {
            val error = buffersResult.exceptionOrNull()
            val errorMsg = "Failed to initialize required buffers: ${error?.message}"
            LipsyncLogger.e("LipSyncAPI", errorMsg)
            api.setState(LipSyncAPI.LipSyncState.ERROR)
            api.setError(errorMsg)
            return Result.failure(error ?: Exception(errorMsg))
        }
        // Timed from modelsPhaseStartMs instead of through logInitPhase; the boundary is then
        // reset by hand so the benchmark phase is measured from here.
        LipsyncLogger.i("LipSyncAPI", "⏱️ Initialize phase completed: models+buffers phaseMs=${System.currentTimeMillis() - modelsPhaseStartMs}, totalMs=${System.currentTimeMillis() - startTimeMs}")
        phaseTimer.element = System.currentTimeMillis()

        // Step 4: Pipeline Benchmark (✅ Only when the avatar changed)
        api.setState(LipSyncAPI.LipSyncState.BENCHMARKING)
        LipsyncLogger.d("LipSyncAPI", "Phase 4/5: Running pipeline benchmark...")
        api.setStatus("Running performance benchmark...")
        
        // Benchmark and compression run only for a different avatar path. Reinitializing with the
        // same path keeps the earlier FPS setting and frames, though state still passes through
        // BENCHMARKING.
        if (avatarPath != api.loadedAvatarPath) {
            // 🔍 PROCESSOR DEBUG: Inject the SAME processor instance into PipelineBenchmark
            if (api.imageProcessor == null) {
                api.imageProcessor = OptimizedImageProcessor()
                LipsyncLogger.d("LipSyncAPI", "🔍 PROCESSOR DEBUG: Created FIRST OptimizedImageProcessor instance")
            } else {
                LipsyncLogger.d("LipSyncAPI", "🔍 PROCESSOR DEBUG: Reusing existing OptimizedImageProcessor instance")
            }
            LipsyncLogger.d("LipSyncAPI", "🔍 PROCESSOR DEBUG: Injecting processor to PipelineBenchmark for $avatarPath")
            // The imageProcessor stored on the API is the instance benchmarked; the branch above
            // guarantees it is non-null here.
            val benchmarkResult = PipelineBenchmark.runBenchmarkAndConfigureFps(api.imageProcessor!!, avatarPath)

            if (benchmarkResult.isSuccess) {
                val results = benchmarkResult.getOrThrow()
                LipsyncLogger.i("LipSyncAPI", "Benchmark completed: target FPS set to ${results.configuredTargetFps}")
                api.setStatus("Benchmark completed: Target FPS set to ${results.configuredTargetFps}")
            } else {
                // A failed benchmark does not stop initialization; it continues with the default
                // FPS settings.
                LipsyncLogger.w("LipSyncAPI", "Benchmark failed, using default FPS", benchmarkResult.exceptionOrNull())
                api.setStatus("Using default performance settings")
            }

            if (LipSyncConfigManager.isJpegCompressionEnabled) {
                LipsyncLogger.d("LipSyncAPI", "Phase 4.5: Compressing frames to JPEG...")
                api.setStatus("Compressing frames to JPEG...")

                // Compress all loaded frames to JPEG
                val compressionQuality = LipSyncConfigManager.jpegStorageQuality
                // Runs after the benchmark and compresses every frame held in AvatarFrameBuffer at
                // the configured quality.
                AvatarFrameBuffer.compressAllToJpeg(compressionQuality)

                LipsyncLogger.i("LipSyncAPI", "Phase 4.5: JPEG compression completed")
            }
        }
        logInitPhase(phaseTimer, startTimeMs, "benchmark")

        // Initialize the adaptive runtime decode state explicitly.
        AvatarFrameBuffer.initializeRuntimeDecodeState(0)
        // Runs on every initialization, including a reinitialization with the same avatar.
        // Primed from frame 0; DisplayJob re-primes from its idle index when it starts.
        logInitPhase(phaseTimer, startTimeMs, "runtimeDecodeState")

        // Step 5: Initialize Orchestrator (✅ Create only once)
        if (api.loadedAvatarPath != "") {
            // A non-empty loadedAvatarPath means an orchestrator was built on an earlier run, so
            // it and its observers are reused.
            LipsyncLogger.d("LipSyncAPI", "Phase 5/5: Reusing existing orchestrator")
            api.setState(LipSyncAPI.LipSyncState.READY)
            api.startDisplayJobInIdleMode()
        } else {
            api.orchestrator = LipSyncOrchestrator(context)
            // Uses a default LipSyncSystemConfig. On failure loadedAvatarPath stays unchanged, so
            // the next run takes this branch again.
            val orchestratorResult = api.orchestrator!!.initialize(LipSyncSystemConfig())
            if (orchestratorResult.isFailure) {
                val error = orchestratorResult.exceptionOrNull()
                val errorMsg = "Failed to initialize orchestrator: ${error?.message}"
                LipsyncLogger.e("LipSyncAPI", errorMsg)
                api.setState(LipSyncAPI.LipSyncState.ERROR)
                api.setError(errorMsg)
                return Result.failure(error ?: Exception(errorMsg))
            }

            // Observers are attached once, right after creation and before the display job starts.
            api.setupOrchestratorObservers()

            api.loadedAvatarPath = avatarPath

            api.setState(LipSyncAPI.LipSyncState.READY)
            api.setStatus("Framework ready - starting display...")
            api.startDisplayJobInIdleMode()
            
        }
        logInitPhase(phaseTimer, startTimeMs, "orchestrator")

        // Recorded in both branches, so the next run compares its avatarPath with this one to
        // decide whether to benchmark again.
        api.loadedAvatarPath = avatarPath
        LipsyncLogger.i("LipSyncAPI", "✅ LipSync Framework initialized successfully (Enhanced + Race Condition Fixed), totalMs=${System.currentTimeMillis() - startTimeMs}")

        Result.success(true)

        } catch (e: Exception) {
            // Any exception from any phase sets ERROR and returns a failed Result instead of
            // propagating.
            LipsyncLogger.e("LipSyncAPI", "❌ Framework initialization failed", e)
            api.setState(LipSyncAPI.LipSyncState.ERROR)
            api.setError("Initialization failed: ${e.message}")
            Result.failure(e)
        }
    }
}
