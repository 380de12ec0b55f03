package app.frame

import com.dorlania.lipsyncher.buffer.AvatarFrameBuffer

/**
 * runtime decode 상태 초기화를 AvatarFrameBuffer에 위임한다.
 */
class RuntimeDecodeInitializer(
    private val displayIndex: Int,
) {
    /**
     * Delegates entirely; displayIndex is passed on without clamping.
     */
    suspend fun run() {
        AvatarFrameBuffer.initializeRuntimeDecodeState(displayIndex)
    }
}
