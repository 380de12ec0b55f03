/*
 * Declares a store for indexed float tensors with prepare and begin, commit and abort fill calls.
 */
package com.dorlania.lipsyncher.preload

interface MouthInputStoreWriter {
    suspend fun prepare(): Result<Unit>
    fun beginExternalFill()
    fun writeTensor(index: Int, tensor: FloatArray)
    fun commitExternalFill()
    fun abortExternalFill()
}
