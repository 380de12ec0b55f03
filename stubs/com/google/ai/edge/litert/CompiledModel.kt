// Stand-in for the LiteRT runtime (an Android-only native library, not served here). It opens the
// model asset (failing when it is missing, as the runtime does), runs on the CPU only (this
// machine has no accelerator), gives buffers of the sizes the project writes (audio window 1280
// floats, mouth 48x48x3 BGR) and computes a 96x96x3 RGB output from the inputs: the mouth input
// scaled up and shaded by the audio window's level.
package com.google.ai.edge.litert

import android.content.res.AssetManager

class CompiledModel private constructor() : AutoCloseable {
    class Options(vararg val accelerators: Accelerator) {
        var cpuOptions: CpuOptions? = null
    }

    class CpuOptions(val numThreads: Int? = null)

    fun createInputBuffers(): List<TensorBuffer> =
        listOf(TensorBuffer(AUDIO_SIZE), TensorBuffer(MOUTH_SIDE * MOUTH_SIDE * 3))

    fun createOutputBuffers(): List<TensorBuffer> = listOf(TensorBuffer(OUTPUT_SIDE * OUTPUT_SIDE * 3))

    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        val audio = inputs[0].readFloat()
        val mouth = inputs[1].readFloat()
        // Mel values are normalised to [-4, 4]: the mean maps the window's loudness to 0.2..1.
        val level = ((audio.average().toFloat() + 4f) / 8f).coerceIn(0f, 1f)
        val shade = 0.2f + 0.8f * level
        val out = FloatArray(OUTPUT_SIDE * OUTPUT_SIDE * 3)
        for (y in 0 until OUTPUT_SIDE) {
            for (x in 0 until OUTPUT_SIDE) {
                val src = ((y * MOUTH_SIDE / OUTPUT_SIDE) * MOUTH_SIDE + x * MOUTH_SIDE / OUTPUT_SIDE) * 3
                val dst = (y * OUTPUT_SIDE + x) * 3
                for (c in 0 until 3) out[dst + c] = mouth[src + 2 - c] * shade
            }
        }
        outputs[0].writeFloat(out)
    }

    override fun close() {}

    companion object {
        private const val AUDIO_SIZE = 80 * 16
        private const val MOUTH_SIDE = 48
        private const val OUTPUT_SIDE = 96

        fun create(assets: AssetManager, path: String, options: Options): CompiledModel {
            if (options.accelerators.any { it != Accelerator.CPU }) {
                throw LiteRtException(Status.ERROR.code, "No ${options.accelerators.joinToString()} on this device")
            }
            assets.open(path).use { if (it.read() < 0) throw LiteRtException(Status.ERROR.code, "Empty model $path") }
            return CompiledModel()
        }
    }
}
