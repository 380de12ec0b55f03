/*
 * Reads text-and-flag pairs from a channel and hands each one, in arrival order, to the
 * orchestrator's processChunk, so chunks are processed one at a time.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.channels.Channel

/** Hands queued streaming chunks to LipSyncOrchestrator.processChunk until the channel closes. */
class ChunkProcessorLoop(
        val channel: Channel<Pair<String, Boolean>>,
        val orchestrator: LipSyncOrchestrator,
) {
    suspend fun invokeSuspend() {
        LipsyncLogger.i("LipSyncOrchestrator", "🚀 Chunk processor started")
        // The loop suspends while the channel is empty and ends only when the channel closes; an
        // exception from processChunk also ends it.
        for ((s, booleanValue) in channel) {
            orchestrator.processChunk(s, booleanValue)
        }
    }
}
