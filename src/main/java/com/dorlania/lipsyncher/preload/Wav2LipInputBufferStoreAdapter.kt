/*
 * Adapts the static Wav2LipInputBuffer to MouthInputStoreWriter for one avatar. prepare calls
 * prepareMetadata with the context and avatar name, and the fill and tensor calls are forwarded
 * unchanged.
 */
package com.dorlania.lipsyncher.preload

import android.content.Context
import com.dorlania.lipsyncher.buffer.Wav2LipInputBuffer

class Wav2LipInputBufferStoreAdapter(
    private val context: Context,
    private val avatarName: String
) : MouthInputStoreWriter {
    override suspend fun prepare(): Result<Unit> {
        val metadataResult = Wav2LipInputBuffer.prepareMetadata(context, avatarName)
        // The metadata value is dropped, and only success or failure is passed on. A failure keeps
        // its exception, or gets an IllegalStateException if it has none.
        return if (metadataResult.isSuccess) {
            Result.success(Unit)
        } else {
            Result.failure(
                metadataResult.exceptionOrNull()
                    ?: IllegalStateException("Mouth input metadata preparation failed")
            )
        }
    }

    override fun beginExternalFill() = Wav2LipInputBuffer.beginExternalFill()

    override fun writeTensor(index: Int, tensor: FloatArray) {
        Wav2LipInputBuffer.writeExternalTensor(index = index, tensor = tensor)
    }

    override fun commitExternalFill() = Wav2LipInputBuffer.commitExternalFill()

    override fun abortExternalFill() = Wav2LipInputBuffer.abortExternalFill()
}
