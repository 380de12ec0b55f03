package app.frame

import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer
import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * runtime decode-ahead cache 초기화.
 * buffer가 ready 상태의 JPEG 모드이고 frame이 있을 때만 decode-ahead를 활성화하고, 아니면 상태를 비운다.
 */
class DecodeAheadInitializer(
    private val displayIndex: Int,
) {
    suspend fun run() {
        // Not ready, non-JPEG, or zero frames clears the runtime decode state, so no cache from an
        // earlier setup stays active.
        if (!AvatarFrameBuffer.ready || !AvatarFrameBuffer.jpegMode || AvatarFrameBuffer.uniqueFrameCount <= 0) {
            AvatarFrameBuffer.clearRuntimeDecodeState()
            return
        }

        // A negative display index starts at 0, e.g. -1 becomes 0.
        AvatarFrameBuffer.decodeAheadCache.initialize(
            initialDisplayIndex = displayIndex.coerceAtLeast(0),
            totalFrames = AvatarFrameBuffer.uniqueFrameCount,
            displayLookaheadFrames = LipSyncConfigManager.displayDecodeLookaheadFrames,
            producerLookaheadFrames = LipSyncConfigManager.producerDecodeLookaheadFrames,
        )

        LipsyncLogger.i(
            "AvatarFrameBuffer",
            "🪟 Runtime decode-ahead initialized: displayLookahead=${LipSyncConfigManager.displayDecodeLookaheadFrames}, producerLookahead=${LipSyncConfigManager.producerDecodeLookaheadFrames}, initialDisplayIndex=${displayIndex.coerceAtLeast(0)}",
        )
    }
}
