package com.dorlania.lipsyncher.orchestration

import kotlinx.coroutines.channels.SendChannel

/**
 * Interface for message producers.
 * Defines contract for components that send messages through channels.
 */
interface MessageProducer {
    /**
     * Channel the producer sends messages to.
     */
    fun setLipSyncMessageChannel(channel: SendChannel<LipSyncMessage>)
    fun getLipSyncMessageChannel(): SendChannel<LipSyncMessage>?

    /**
     * Sends a message to the channel.
     */
    suspend fun sendMessage(message: LipSyncMessage): Result<Unit>
}
