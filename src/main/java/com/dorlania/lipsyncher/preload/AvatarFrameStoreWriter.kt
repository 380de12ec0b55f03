/*
 * A frame store filled from outside: prepare, begin, write JPEG frames by index, then commit or
 * abort.
 */
package com.dorlania.lipsyncher.preload

internal interface AvatarFrameStoreWriter {
    fun beginExternalFill()
    suspend fun prepare(): Result<AvatarFrameStoreMetadata>
    fun writeJpegFrame(index: Int, jpegData: ByteArray)
    fun commitExternalFill()
    fun abortExternalFill()
}
