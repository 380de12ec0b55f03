package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.sync.LipSyncData

/**
 * Queue a [LipSyncMessage.SendTo] message is addressed to.
 */
enum class DestinationQueue {
    DISPLAY
}

/**
 * Messages exchanged between the producer, the display and the orchestrator over the
 * message channel. Every message carries the orchestrator session it belongs to, so
 * receivers can drop messages of an older session.
 */
sealed class LipSyncMessage {
    abstract val sessionId: String

    data class StartProduction(override val sessionId: String) : LipSyncMessage()
    data class PauseProduction(override val sessionId: String) : LipSyncMessage()
    data class ResumeProduction(override val sessionId: String) : LipSyncMessage()
    data class StopProduction(override val sessionId: String) : LipSyncMessage()

    data class ProductionProgress(
        val frameIndex: Int,
        val totalFrames: Int,
        val elapsedTimeMs: Long,
        override val sessionId: String
    ) : LipSyncMessage()

    data class ProductionCompleted(override val sessionId: String) : LipSyncMessage()

    data class ProductionError(
        val frameIndex: Int,
        val exception: Throwable,
        override val sessionId: String
    ) : LipSyncMessage()

    data class FrameProduced(
        val lipSyncData: LipSyncData,
        val timestampMs: Long,
        override val sessionId: String
    ) : LipSyncMessage()

    /** Display index at which the display switches from idle to the produced frames. */
    data class PlaybackStartFrame(
        val startFrameIndex: Int,
        override val sessionId: String
    ) : LipSyncMessage()

    data class PauseDisplay(override val sessionId: String) : LipSyncMessage()
    data class ResumeDisplay(override val sessionId: String) : LipSyncMessage()
    data class DisplayCompleted(override val sessionId: String) : LipSyncMessage()

    data class ThrottleProduction(val reason: String, override val sessionId: String) : LipSyncMessage()

    data class RemoveThrottle(
        val reason: String,
        val queueLevel: Float,
        override val sessionId: String
    ) : LipSyncMessage()

    data class SendTo(
        val destination: DestinationQueue,
        val lipSyncData: LipSyncData,
        override val sessionId: String
    ) : LipSyncMessage()

    data class ProductionComplete(
        val totalFrames: Int,
        val duration: Long,
        override val sessionId: String
    ) : LipSyncMessage()

    /**
     * Short form for logs: the message type, its frame index where it has one, and the session.
     */
    fun toDebugString(): String {
        val frame = when (this) {
            is FrameProduced -> " frame=${lipSyncData.frameIndex}"
            is SendTo -> " frame=${lipSyncData.frameIndex}"
            is ProductionProgress -> " frame=$frameIndex/$totalFrames"
            is ProductionError -> " frame=$frameIndex"
            is PlaybackStartFrame -> " start=$startFrameIndex"
            else -> ""
        }
        return "${this::class.simpleName}$frame session=$sessionId"
    }
}
