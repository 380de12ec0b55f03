// Stand-in for the LiteRT runtime (an Android-only native library, not served here): a tensor's
// float storage.
package com.google.ai.edge.litert

class TensorBuffer(size: Int) : AutoCloseable {
    private val data = FloatArray(size)

    fun writeFloat(values: FloatArray) {
        require(values.size == data.size) { "Tensor holds ${data.size} floats, got ${values.size}" }
        values.copyInto(data)
    }

    fun readFloat(): FloatArray = data.copyOf()

    override fun close() {}
}
