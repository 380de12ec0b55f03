package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.SendChannel

/**
 * 메시지 생산자의 기본 구현
 */
abstract class BaseMessageProducer(
    jobName: String
) : BaseLipSyncJob(jobName), MessageProducer {
    
    private val logTag = "BaseMessageProducer"
    var messageChannel: SendChannel<LipSyncMessage>? = null
    
    override fun setLipSyncMessageChannel(channel: SendChannel<LipSyncMessage>) {
        messageChannel = channel
        LipsyncLogger.d(logTag, "$jobName message channel set")
    }
    
    override fun getLipSyncMessageChannel(): SendChannel<LipSyncMessage>? {
        return messageChannel
    }
    
    override suspend fun sendMessage(message: LipSyncMessage): Result<Unit> {
        // Read once so the null check and the send use the same channel even if the setter
        // replaces it meanwhile.
        val channel = messageChannel
        if (channel == null) {
            val error = IllegalStateException("Message channel not set for $jobName")
            return Result.failure(error)
        }
        
        // Send suspends while the channel is full; errors, such as a closed channel, come back as
        // a failed Result instead of being thrown. Cancellation is rethrown so the caller stops.
        return try {
            channel.send(message)
            LipsyncLogger.v(logTag, "$jobName sent: ${message.toDebugString()}")
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LipsyncLogger.e(logTag, "❌ $jobName failed to send message: ${message.toDebugString()}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 메시지 전송 시도 (실패 시 경고 로그 후 false 반환)
     */
    suspend fun trySendMessage(message: LipSyncMessage): Boolean {
        // Unlike sendMessage, the caught exception is not passed back to the caller. A missing
        // channel is such a failure.
        return try {
            checkNotNull(messageChannel) { "Message channel not set for $jobName" }.send(message)
            LipsyncLogger.v(logTag, "$jobName try-sent: ${message.toDebugString()}")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LipsyncLogger.w(logTag, "⚠️ $jobName failed to try-send: ${message.toDebugString()}", e)
            false
        }
    }
}
