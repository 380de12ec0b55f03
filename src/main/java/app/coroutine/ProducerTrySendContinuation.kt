package app.coroutine

import com.dorlania.lipsyncher.orchestration.BaseMessageProducer

/**
 * Kotlin coroutine function: BaseMessageProducer.trySendMessage
 */
suspend fun trySendProducerMessage(producer: BaseMessageProducer): Any? = producer.trySendMessage(null)
