package com.dorlania.lipsyncher.manager

import android.content.Context

import com.dorlania.lipsyncher.device.CpuDeviceStrategy
import com.dorlania.lipsyncher.inference.TFLiteInference
import com.dorlania.lipsyncher.process.Wav2LipPostProcessor
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.dorlania.lipsyncher.util.PerformanceTracker

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Wav2LipHDManager {
    private const val TAG = "Wav2LipHDManager"

    /**
     * Overwritten by resolveModelPath on every model load.
     */
    private var modelPath = "models/chloe_realistic_float16.tflite"

    /**
     * For "redhead_realistic" the candidates tried are models/redhead_realistic.tflite,
     * models/redhead_realistic_float16.tflite, then this entry, which repeats the first path.
     */
    private val avatarModels = mapOf(
        "redhead_realistic" to listOf("models/redhead_realistic.tflite")
    )

    @Volatile
    private var initialized: Boolean = false
    private val initMutex = Mutex()
    private lateinit var tfliteInference: TFLiteInference
    private lateinit var performanceTracker: PerformanceTracker

    // Track current avatar to detect when a new avatar is selected
    private var currentAvatar: String = ""

    /**
     * Create CPU strategy with 4 threads
     */
    private fun createCpuStrategy(avatarName: String): CpuDeviceStrategy {
        val strategy = CpuDeviceStrategy()
        // The thread count is fixed; avatarName is used only for logging.
        strategy.setNumThreads(4)
        LipsyncLogger.i(TAG, "Using CPU strategy (4 threads) for avatar: $avatarName")
        return strategy
    }

    /**
     * Resolve the model asset path for the given avatar, preferring the first
     * candidate that can be opened as an asset.
     */
    private fun resolveModelPath(context: Context, avatarName: String): String {
        // Preferred explicit per-avatar model path
        val candidates = mutableListOf("models/$avatarName.tflite", "models/${avatarName}_float16.tflite")
        // Add any known avatar mapping
        avatarModels[avatarName]?.let { candidates.addAll(it) }
        // Pick the first that can be opened as asset
        for (candidatePath in candidates) {
            try {
                // openFd succeeds only for assets stored uncompressed, so a model packed
                // compressed is skipped as if missing. If no candidate opens, the first candidate
                // is returned anyway and the load failure surfaces from loadModel.
                context.assets.openFd(candidatePath).close()
                return candidatePath
            } catch (_: Throwable) {
                // try next
            }
        }
        // Fallback to the first candidate
        return candidates.first()
    }

    suspend fun initialize(context: Context, avatarName: String, preProcessor: Wav2LipPreProcessor, postProcessor: Wav2LipPostProcessor): Result<Boolean> {
        // Fast path when nothing changed
        if (initialized && currentAvatar == avatarName) {
            LipsyncLogger.d(TAG, "No model change needed - already using $avatarName")
            return Result.success(true)
        }

        // The fast-path check is repeated here because another coroutine may have finished loading
        // the same avatar while this one waited for the lock.
        return initMutex.withLock {
            try {
                if (initialized && currentAvatar == avatarName) {
                    // Double-checked locking after acquiring the lock
                    return@withLock Result.success(true)
                }
                LipsyncLogger.i(TAG, "Starting eager initialization of Wav2HDLip Manager with CPU 4 threads")
                // Reset initialization state to force re-initialization, before the tracker and
                // the old engine are replaced, so inference calls stop using them first
                initialized = false

                // A new tracker on every model load starts timings afresh for each avatar.
                performanceTracker = PerformanceTracker()

                // Clean up previous inference instance if initialized
                if (::tfliteInference.isInitialized) {
                    LipsyncLogger.d(TAG, "🔍 MEMORY DEBUG: Releasing old TFLiteInference for avatar switch")
                    tfliteInference.release()
                }

                // Create new TFLiteInference instance
                tfliteInference = TFLiteInference()

                LipsyncLogger.d(TAG, "✅ Using injected singleton PreProcessor and PostProcessor")

                // Resolve actual model path for the given avatar
                modelPath = resolveModelPath(context, avatarName)

                // Create CPU strategy
                val deviceStrategy = createCpuStrategy(avatarName)
                // On failure this returns with initialized false and currentAvatar unchanged, so
                // the next call for any avatar retries the full load.
                val modelLoadResult = tfliteInference.loadModel(context, modelPath, deviceStrategy)
                if (modelLoadResult.isFailure) {
                    val error = modelLoadResult.exceptionOrNull()
                    LipsyncLogger.e(TAG, "Failed to initialize Wav2HDLip model", error)
                    return@withLock Result.failure(error ?: Exception("Wav2HDLip initialization failed"))
                }

                // Set only after a successful load, and together with currentAvatar, so the fast
                // path never matches a model that failed to load.
                initialized = true
                currentAvatar = avatarName
                LipsyncLogger.i(TAG, "✅ Wav2LipManager initialized successfully with different avatar: $avatarName")
                Result.success(true)
            } catch (e: Exception) {
                LipsyncLogger.e(TAG, "Error during Wav2HDLip initialization", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Check if the manager is initialized
     */
    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Release all resources
     */
    fun release() {
        try {
            if (initialized && ::tfliteInference.isInitialized) {
                tfliteInference.close()
            }
            // currentAvatar is kept, but with initialized false the next initialize reloads even
            // the same avatar.
            initialized = false
            LipsyncLogger.i(TAG, "Wav2Lip Manager resources released")
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "Error during release", e)
        }
    }

    /**
     * Run Wav2Lip inference with preprocessed data, returning raw output without postprocessing.
     * This method accepts preprocessed image data directly instead of raw bitmaps.
     * @param audioData Audio input data as FloatArray
     * @param mouthInputData Pre-processed combined image data (already processed)
     * @return Raw output as FloatArray
     */
    suspend fun runInferenceWithPreprocessedDataRaw(
        audioData: FloatArray,
        mouthInputData: FloatArray
    ): Result<FloatArray> {
        // Here we assume initialize was called with the correct avatarName before inferencing.
        if (!initialized) {
            // This guard also keeps performanceTracker from being read before assignment, because
            // it is created before initialized can become true.
            return Result.failure(IllegalStateException("Manager not initialized - this should not happen with eager loading"))
        }

        try {
            performanceTracker.startTotal()

            // Skip preprocessing since we already have the preprocessed data
            LipsyncLogger.d(TAG, "Using preprocessed image data for raw output, skipping preprocessing step")

            // Run inference with pre-processed data
            performanceTracker.startInference()
            val inferenceResult = tfliteInference.runInference(audioData, mouthInputData)
            if (inferenceResult.isFailure) {
                // Both timers are stopped before the early return so the next call starts from
                // stopped timers.
                performanceTracker.stopInference()
                performanceTracker.stopTotal()
                return Result.failure(inferenceResult.exceptionOrNull() ?: Exception("Inference failed"))
            }

            val rawOutput = inferenceResult.getOrThrow()
            performanceTracker.stopInference()
            performanceTracker.stopTotal()

            LipsyncLogger.d(TAG, "Raw inference with preprocessed data completed successfully - Raw output size: ${rawOutput.size}")
            LipsyncLogger.d(TAG, "Performance: ${performanceTracker.getSummary()}")

            return Result.success(rawOutput)
        } catch (e: Exception) {
            LipsyncLogger.e(TAG, "Error during raw inference with preprocessed data", e)
            // Which timers are running at the throw is unknown here, so all are stopped.
            performanceTracker.stopAll()
            return Result.failure(e)
        }
    }

}
