package com.dorlania.lipsyncher.orchestration

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Interface for message consumers.
 * Defines contract for components that consume LipSync messages.
 */
interface MessageConsumer {
    /**
     * Channel the consumer receives messages from.
     */
    fun setLipSyncMessageChannel(channel: ReceiveChannel<LipSyncMessage>)
    fun getLipSyncMessageChannel(): ReceiveChannel<LipSyncMessage>?

    /**
     * Handles a single message.
     */
    suspend fun handleMessage(message: LipSyncMessage): Result<Unit>
}
