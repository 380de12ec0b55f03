/*
 * Wraps a LiteRT CompiledModel for one audio-plus-image inference at a time. loadModel picks an
 * accelerator from the strategy's name, compiles the asset model with a CPU fallback, and
 * allocates input and output buffers once. runInference then writes into and reads from those same
 * buffers on every call. The model and both buffer lists are nullable shared state that close and
 * release clear, so runInference returns a failure Result until a successful loadModel has set
 * them.
 */
package com.dorlania.lipsyncher.inference

import android.content.Context
import com.dorlania.lipsyncher.device.DeviceStrategy
import com.dorlania.lipsyncher.util.LipsyncLogger
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.TensorBuffer

class TFLiteInference {
    private var compiledModel: CompiledModel? = null

    /**
     * Compiles the model with the preferred accelerator and falls back to
     * CPU if that fails.
     */
    private fun createCompiledModel(
        context: Context,
        modelPath: String,
        accelerator: Accelerator,
        threads: Int,
    ): CompiledModel {
        return try {
            val options = CompiledModel.Options(accelerator).apply {
                // The thread count is applied only for CPU; a GPU or NPU attempt ignores it unless
                // it falls back.
                if (accelerator == Accelerator.CPU) {
                    cpuOptions = CompiledModel.CpuOptions(threads)
                }
            }
            CompiledModel.create(context.assets, modelPath, options)
                .also { LipsyncLogger.i("TFLiteInference", "Model compiled with accelerator=$accelerator") }
        } catch (e: Throwable) {
            // Only a non-CPU accelerator gets a second try; a CPU failure propagates to loadModel,
            // which turns it into a Result.failure.
            if (accelerator == Accelerator.CPU) throw e
            LipsyncLogger.w(
                "TFLiteInference",
                "Accelerator $accelerator failed (${e.message}); falling back to CPU ($threads threads)",
            )
            val options = CompiledModel.Options(Accelerator.CPU).apply {
                cpuOptions = CompiledModel.CpuOptions(threads)
            }
            CompiledModel.create(context.assets, modelPath, options)
                .also { LipsyncLogger.i("TFLiteInference", "Model compiled with accelerator=CPU (fallback)") }
        }
    }
    private var inputBuffers: List<TensorBuffer>? = null
    private var outputBuffers: List<TensorBuffer>? = null

    /**
     * Buffers are closed before the model; if one close throws, later ones are skipped, but the
     * fields are still nulled below so the next load starts empty.
     */
    fun close() {
        try {
            inputBuffers?.forEach { it.close() }
            outputBuffers?.forEach { it.close() }
            compiledModel?.close()
        } catch (e: Throwable) {
            LipsyncLogger.e("TFLiteInference", "Error closing CompiledModel", e)
        }
        compiledModel = null
        inputBuffers = null
        outputBuffers = null
    }

    suspend fun loadModel(
        context: Context,
        modelPath: String,
        deviceStrategy: DeviceStrategy
    ): Result<Boolean> {
        return try {
            // Releases any previously loaded model and buffers before compiling the new one.
            close()
            // Values below 1 become 1, e.g. setNumThreads(0) leads to threads=1.
            val threads = deviceStrategy.getNumThreads().coerceAtLeast(1)
            // The accelerator is chosen by the name string: "CPU" and any unrecognised name map to
            // CPU.
            val accelerator = when (deviceStrategy.getName()) {
                "GPU" -> Accelerator.GPU
                "NPU" -> Accelerator.NPU
                else -> Accelerator.CPU
            }
            LipsyncLogger.d("TFLiteInference", "Loading model: $modelPath (preferred=$accelerator, threads=$threads)")

            compiledModel = createCompiledModel(context, modelPath, accelerator, threads)
            // The !! holds because createCompiledModel either returns a model or throws into the
            // catch below.
            inputBuffers = compiledModel!!.createInputBuffers()
            outputBuffers = compiledModel!!.createOutputBuffers()

            LipsyncLogger.i("TFLiteInference", "LiteRT model loaded: inputs=${inputBuffers?.size}, outputs=${outputBuffers?.size}")
            Result.success(true)
        } catch (e: Throwable) {
            LipsyncLogger.e("TFLiteInference", "Failed to load LiteRT model", e)
            Result.failure(e)
        }
    }

    fun release() {
        LipsyncLogger.d("TFLiteInference", "release() called")
        close()
    }

    /**
     * Runs a single inference.
     * @param audioData FloatArray written to the first input buffer
     * @param imageData FloatArray written to the second input buffer
     * @return FloatArray read from the first output buffer
     */
    suspend fun runInference(
        audioData: FloatArray,
        imageData: FloatArray
    ): Result<FloatArray> {
        val model = compiledModel
            ?: return Result.failure(IllegalStateException("Model not loaded"))
        val inputs = inputBuffers
            ?: return Result.failure(IllegalStateException("Input buffers not ready"))
        val outputs = outputBuffers
            ?: return Result.failure(IllegalStateException("Output buffers not ready"))

        // Only the input count is checked; an empty output list would fail at outputs[0] and be
        // caught below as a failure.
        if (inputs.size < 2) {
            return Result.failure(
                IllegalStateException("Model expects ${inputs.size} inputs, runInference needs 2")
            )
        }

        return try {
            inputs[0].writeFloat(audioData)
            inputs[1].writeFloat(imageData)

            model.run(inputs, outputs)

            // Only the first output tensor is read and returned.
            Result.success(outputs[0].readFloat())
        } catch (e: Throwable) {
            LipsyncLogger.e("TFLiteInference", "Error during LiteRT inference", e)
            Result.failure(e)
        }
    }
}
