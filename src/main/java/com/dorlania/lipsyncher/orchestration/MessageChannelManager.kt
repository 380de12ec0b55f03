package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Enhanced message channel manager with territorial separation support.
 *
 * **Territory**: Message Channel
 * **Purpose**: Centralize channel configuration and provide optimized communication patterns
 * **Enhanced Features**:
 * - Buffered channel that drops the oldest messages on overflow
 * - Detailed statistics and monitoring
 * - Thread-safe initialization and lifecycle management
 */
class MessageChannelManager(
    private val maxBufferSize: Int = 50,
    private val enablePriorityHandling: Boolean = true,
    private val enableMessageLogging: Boolean = false,
) {
    // Core channels - territorial: Message Channel owns all channel interfaces
    private var producerChannel: Channel<LipSyncMessage>? = null
    /**
     * Once initialized, producer, consumer and internal channels all point at one channel
     * instance. A send on one is a receive on the other.
     */
    private var consumerChannel: Channel<LipSyncMessage>? = null
    private var internalChannel: Channel<LipSyncMessage>? = null

    // Enhanced statistics tracking with more granular metrics
    private val totalSent = AtomicInteger(0)
    private val totalReceived = AtomicInteger(0)
    private val totalDropped = AtomicInteger(0)
    private val currentQueueSize = AtomicInteger(0)
    private val maxQueueSize = AtomicInteger(0)
    private val statisticsStartTime = AtomicLong(0)

    // Enhanced message type tracking for priority analysis
    private val statusInBuffer = AtomicInteger(0)
    private val progressInBuffer = AtomicInteger(0)
    private val emergencyDrops = AtomicInteger(0)

    private val initialized = AtomicBoolean(false)
    private val lifecycleMutex = Mutex()

    // Message type counters for enhanced monitoring
    private val messageTypeCounts = mutableMapOf<String, AtomicInteger>()

    /**
     * Initializes the enhanced message channel.
     *
     * @return Result indicating initialization success or failure
     */
    suspend fun initialize(): Result<Boolean> =
        lifecycleMutex.withLock {
            try {
                // A repeated call keeps the existing channel and succeeds, so senders and
                // receivers obtained earlier stay connected.
                if (initialized.get()) {
                    LipsyncLogger.d("MessageChannelManager", "Message channel already initialized, skipping")
                    return Result.success(true)
                }

                LipsyncLogger.i("MessageChannelManager", " Initializing enhanced message channel system...")
                LipsyncLogger.i("MessageChannelManager", " Enhanced Configuration:")
                LipsyncLogger.i("MessageChannelManager", "  Buffer size: $maxBufferSize (enhanced from 100)")
                // These thresholds are only log text. Keep them in step with the literal 40 in
                // isOverloaded.
                LipsyncLogger.i("MessageChannelManager", "  Critical threshold: 40")
                LipsyncLogger.i("MessageChannelManager", "  Emergency threshold: 45")
                LipsyncLogger.i("MessageChannelManager", "  Priority handling: $enablePriorityHandling")
                LipsyncLogger.i("MessageChannelManager", "  Message logging: $enableMessageLogging")

                // Create the buffered channel; both paths use the same DROP_OLDEST strategy
                LipsyncLogger.d("MessageChannelManager", "Creating internal channel with enhanced buffering...")
                // Both branches build the same channel. With DROP_OLDEST a send never suspends:
                // when maxBufferSize messages are queued, the oldest one is discarded to make
                // room.
                internalChannel =
                    if (enablePriorityHandling) {
                        LipsyncLogger.d("MessageChannelManager", "Using BUFFERED channel with enhanced overflow handling")
                        Channel(
                            capacity = maxBufferSize,
                            onBufferOverflow = BufferOverflow.DROP_OLDEST, // Drop oldest to prioritize newer messages
                        )
                    } else {
                        // Standard channel with drop oldest
                        LipsyncLogger.d("MessageChannelManager", "Using BUFFERED channel with DROP_OLDEST policy")
                        Channel(
                            capacity = maxBufferSize,
                            onBufferOverflow = BufferOverflow.DROP_OLDEST,
                        )
                    }
                LipsyncLogger.d("MessageChannelManager", " Internal channel created successfully")

                // Set up enhanced producer and consumer roles
                LipsyncLogger.d("MessageChannelManager", "Setting up producer and consumer channels...")
                // One channel serves both roles, so closing it ends both sides at once.
                val channel = internalChannel
                producerChannel = channel
                consumerChannel = channel
                if (channel == null) {
                    LipsyncLogger.e("MessageChannelManager", " Failed to create producer or consumer channels")
                    return Result.failure(Exception("Channel creation failed"))
                }
                LipsyncLogger.d("MessageChannelManager", " Producer and consumer channels configured")

                initialized.set(true)

                // Start statistics logging
                if (enableMessageLogging) {
                    LipsyncLogger.d("MessageChannelManager", "Starting statistics logging...")
                    // This logs a single snapshot in a coroutine that is not tied to this manager,
                    // and shutdown does not cancel it.
                    CoroutineScope(Dispatchers.Default).launch {
                        logStatistics()
                    }
                }

                LipsyncLogger.i("MessageChannelManager", " Enhanced message channel initialized successfully")
                Result.success(true)
            } catch (e: Exception) {
                LipsyncLogger.e("MessageChannelManager", " Failed to initialize message channel", e)
                Result.failure(e)
            }
        }

    /**
     * Gets the enhanced producer channel for sending messages.
     *
     * @return SendChannel for producing messages with enhanced capabilities
     */
    fun getProducerChannel(): SendChannel<LipSyncMessage> {
        // Throws before initialize and after shutdown. A reference taken before shutdown still
        // points at the closed channel.
        val channel = producerChannel ?: throw IllegalStateException("Producer channel not initialized")
        LipsyncLogger.v("MessageChannelManager", " Producer channel requested")
        return CountingSendChannel(channel)
    }

    /**
     * Gets the enhanced consumer channel for receiving messages.
     *
     * @return ReceiveChannel for consuming messages with enhanced capabilities
     */
    fun getConsumerChannel(): ReceiveChannel<LipSyncMessage> {
        val channel = consumerChannel ?: throw IllegalStateException("Consumer channel not initialized")
        LipsyncLogger.v("MessageChannelManager", " Consumer channel requested")
        return CountingReceiveChannel(channel)
    }

    /**
     * Counts a message about to enter the channel, before the send, so a receiver on another
     * thread never uncounts it first. With DROP_OLDEST, a message sent while maxBufferSize
     * messages are queued pushes the oldest one out, which counts as a drop.
     *
     * @return the undo for a send that then fails
     */
    private fun countSent(message: LipSyncMessage): () -> Unit {
        totalSent.incrementAndGet()
        val typeCount = synchronized(messageTypeCounts) {
            messageTypeCounts.getOrPut(message::class.simpleName ?: "Unknown") { AtomicInteger(0) }.apply { incrementAndGet() }
        }
        val counter = if (currentQueueSize.get() >= maxBufferSize) {
            totalDropped.apply { incrementAndGet() }
        } else {
            currentQueueSize.also { maxQueueSize.accumulateAndGet(it.incrementAndGet(), ::maxOf) }
        }
        return { totalSent.decrementAndGet(); typeCount.decrementAndGet(); counter.decrementAndGet() }
    }

    private fun countReceived() {
        totalReceived.incrementAndGet()
        currentQueueSize.decrementAndGet()
    }

    /** Producer view of the channel that counts what is sent. */
    private inner class CountingSendChannel(
        private val channel: SendChannel<LipSyncMessage>,
    ) : SendChannel<LipSyncMessage> by channel {
        override suspend fun send(element: LipSyncMessage) {
            val undo = countSent(element)
            try {
                channel.send(element)
            } catch (e: Throwable) {
                undo()
                throw e
            }
        }

        override fun trySend(element: LipSyncMessage): ChannelResult<Unit> {
            val undo = countSent(element)
            return channel.trySend(element).also { if (!it.isSuccess) undo() }
        }
    }

    /** Consumer view of the channel that counts what is received. */
    private inner class CountingReceiveChannel(
        private val channel: ReceiveChannel<LipSyncMessage>,
    ) : ReceiveChannel<LipSyncMessage> by channel {
        override suspend fun receive(): LipSyncMessage = channel.receive().also { countReceived() }

        override fun tryReceive(): ChannelResult<LipSyncMessage> =
            channel.tryReceive().also { if (it.isSuccess) countReceived() }

        override fun iterator(): ChannelIterator<LipSyncMessage> {
            val iterator = channel.iterator()
            return object : ChannelIterator<LipSyncMessage> {
                override suspend fun hasNext(): Boolean = iterator.hasNext()
                override fun next(): LipSyncMessage = iterator.next().also { countReceived() }
            }
        }
    }

    /**
     * Gets enhanced channel statistics for monitoring and performance analysis.
     *
     * @return Comprehensive channel statistics
     */
    fun getStatistics(): ChannelStatistics {
        val currentTime = System.currentTimeMillis()
        val startTime = statisticsStartTime.get()
        // statisticsStartTime stays 0 until clearStatistics runs. Elapsed then falls back to 1 ms,
        // so 5 received messages report 5000 msg/s.
        val timeElapsed = if (startTime > 0) currentTime - startTime else 1L

        // Elapsed time is 0 only when clearStatistics ran in the same millisecond; throughput is
        // then reported as 0.
        val throughput = if (timeElapsed > 0) {
            (totalReceived.get() * 1000.0) / timeElapsed
        } else {
            0.0
        }

        return ChannelStatistics(
            totalSent = totalSent.get(),
            totalReceived = totalReceived.get(),
            totalDropped = totalDropped.get(),
            currentQueueSize = currentQueueSize.get(),
            maxQueueSize = maxQueueSize.get(),
            throughputMps = throughput,
            isActive = initialized.get(),
        )
    }

    /**
     * Enhanced statistics logging with buffer health information.
     */
    internal fun logStatistics() {
        val stats = getStatistics()
        LipsyncLogger.i(
            "MessageChannelManager",
            " Enhanced Channel Stats: " +
                    "sent=${stats.totalSent}, received=${stats.totalReceived}, " +
                    "dropped=${stats.totalDropped}, queue=${stats.currentQueueSize}/${stats.maxQueueSize}, " +
                    "throughput=${"%.2f".format(stats.throughputMps)} msg/s",
        )

        // Enhanced buffer health analysis
        val bufferUtilization = ((stats.currentQueueSize.toDouble() / maxBufferSize) * 100).let { "%.1f".format(it) }
        // Utilization is the queue size over maxBufferSize, so 20 of 50 prints 40.0.
        LipsyncLogger.i(
            "MessageChannelManager",
            " Buffer Health: util=$bufferUtilization%, statusInBuffer=${statusInBuffer.get()}, " +
                    "progressInBuffer=${progressInBuffer.get()}, emergencyDrops=${emergencyDrops.get()}",
        )

        // Log top message types for debugging
        if (enableMessageLogging && messageTypeCounts.isNotEmpty()) {
            // Shows at most five types, highest count first.
            LipsyncLogger.d(
                "MessageChannelManager",
                " Top message types: ${messageTypeCounts.entries.sortedByDescending { it.value.get() }.take(5).joinToString(
                    ", "
                ) { "${it.key}=${it.value.get()}" }}",
            )
        }
    }

    /**
     * Shuts down the enhanced message channel cleanly with final statistics.
     */
    suspend fun shutdown(): Result<Boolean> =
        lifecycleMutex.withLock {
            try {
                // Calling shutdown when not initialized still succeeds, so repeated calls are
                // harmless.
                if (initialized.get()) {
                    LipsyncLogger.i("MessageChannelManager", " Shutting down enhanced message channel...")

                    // Log final statistics
                    logStatistics()

                    // Close internal channel
                    LipsyncLogger.d("MessageChannelManager", "Closing internal channel...")
                    // After close, a consumer still drains the messages already buffered before
                    // its loop ends. Further sends throw ClosedSendChannelException.
                    internalChannel?.close()
                    LipsyncLogger.d("MessageChannelManager", " Internal channel closed")

                    // Clear references
                    LipsyncLogger.d("MessageChannelManager", "Clearing channel references...")
                    // Clearing the references makes the getters throw again, and a later
                    // initialize creates a fresh channel.
                    producerChannel = null
                    consumerChannel = null
                    internalChannel = null

                    initialized.set(false)

                    LipsyncLogger.i("MessageChannelManager", " Enhanced message channel shut down successfully")
                } else {
                    LipsyncLogger.d("MessageChannelManager", "Channel already shut down")
                }
                Result.success(true)
            } catch (e: Exception) {
                LipsyncLogger.e("MessageChannelManager", " Error shutting down message channel", e)
                Result.failure(e)
            }
        }

    /**
     * Clears all enhanced statistics and message type tracking.
     */
    fun clearStatistics() {
        // Each counter is reset separately, so a concurrent getStatistics may see a mix of old and
        // reset values.
        totalSent.set(0)
        totalReceived.set(0)
        totalDropped.set(0)
        currentQueueSize.set(0)
        maxQueueSize.set(0)
        statusInBuffer.set(0)
        progressInBuffer.set(0)
        emergencyDrops.set(0)
        messageTypeCounts.clear()
        // This restarts the throughput clock, so throughput is measured from this moment.
        statisticsStartTime.set(System.currentTimeMillis())

        LipsyncLogger.d("MessageChannelManager", " Enhanced statistics cleared")
    }

    /**
     * Checks if the channel is experiencing overload conditions.
     *
     * @return True if the channel is overloaded
     */
    fun isOverloaded(): Boolean {
        // Any drop counted since the last clearStatistics keeps this true until the counters are
        // cleared.
        val stats = getStatistics()
        return stats.currentQueueSize > 40 || // Critical threshold
                stats.totalDropped > 0 || // Any drops indicate overload
                emergencyDrops.get() > 0 // Emergency drops indicate severe overload
    }

    companion object
}
