/*
 * Stores the receive side of the message channel for consumer jobs and hands it back unchanged; it
 * stays null until setLipSyncMessageChannel runs, so readers must handle null.
 */
package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * 메시지 소비자의 기본 구현
 */
abstract class BaseMessageConsumer(
    jobName: String
) : BaseLipSyncJob(jobName), MessageConsumer {
    
    private val logTag = "BaseMessageConsumer"
    /**
     * Being a public var, assigning it directly skips the log line in the setter.
     */
    var messageChannel: ReceiveChannel<LipSyncMessage>? = null
    
    override fun setLipSyncMessageChannel(channel: ReceiveChannel<LipSyncMessage>) {
        messageChannel = channel
        LipsyncLogger.d(logTag, "$jobName message channel set")
    }
    
    override fun getLipSyncMessageChannel(): ReceiveChannel<LipSyncMessage>? {
        return messageChannel
    }
}
