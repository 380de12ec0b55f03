/*
 * Adapts the shared AvatarFrameBuffer object to the AvatarFrameStoreWriter interface, holding the
 * context and avatar name that metadata preparation needs. Every method forwards straight to the
 * buffer, and the adapter keeps no state of its own.
 */
package com.dorlania.lipsyncher.preload

import android.content.Context
import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer

internal class AvatarFrameBufferStoreAdapter(
    private val context: Context,
    private val avatarName: String,
) : AvatarFrameStoreWriter {

    override fun beginExternalFill() {
        AvatarFrameBuffer.beginExternalFill()
    }

    override suspend fun prepare(): Result<AvatarFrameStoreMetadata> {
        // A failure with no attached exception is replaced by a generic IllegalStateException, so
        // the caller gets a cause it can rethrow.
        val result = AvatarFrameBuffer.prepareMetadata(context, avatarName)
        if (result.isFailure) {
            return Result.failure(
                result.exceptionOrNull() ?: IllegalStateException("Avatar frame metadata preparation failed"),
            )
        }
        // Counts and dimensions are read from the buffer's properties only after prepareMetadata
        // has succeeded.
        return Result.success(
            AvatarFrameStoreMetadata(
                uniqueFrameCount = AvatarFrameBuffer.uniqueFrameCount,
                frameCount = AvatarFrameBuffer.frameCount,
                videoWidth = AvatarFrameBuffer.videoWidth,
                videoHeight = AvatarFrameBuffer.videoHeight,
            ),
        )
    }

    override fun writeJpegFrame(index: Int, jpegData: ByteArray) {
        AvatarFrameBuffer.writeExternalFrame(index, jpegData)
    }

    override fun commitExternalFill() {
        AvatarFrameBuffer.commitExternalFill()
    }

    override fun abortExternalFill() {
        AvatarFrameBuffer.abortExternalFill()
    }
}
