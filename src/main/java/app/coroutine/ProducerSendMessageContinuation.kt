package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseMessageProducer

/**
 * Sends an empty message through the producer and returns its result.
 */
suspend fun sendProducerMessage(producer: BaseMessageProducer): Any? = BaseMessageProducer.sendMessageSuspend(producer, null)
