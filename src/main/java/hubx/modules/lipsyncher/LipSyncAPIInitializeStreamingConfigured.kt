package hubx.modules.lipsyncher

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Initialize streaming mode with the display and streaming settings. The target fps and the
 * display queue's lower bound (the preload threshold the display waits for before it plays) go to
 * the config, as do the chunks buffered before the first mel is computed. The config has no place
 * for bufferHardSwitch: the queue's capacity follows from the preload threshold.
 */
suspend fun LipSyncAPI.initializeStreamingConfigured(
    minimumTargetFps: Int,
    bufferTarget: Int,
    bufferHardSwitch: Int,
    prebufferChunk: Int
): Result<Boolean> {
    LipsyncLogger.i(
        "LipSyncAPI",
        "🎵 STREAMING: fps=$minimumTargetFps, bufferTarget=$bufferTarget, bufferHardSwitch=$bufferHardSwitch, prebuffer=$prebufferChunk"
    )
    LipSyncConfigManager.setTargetFps(minimumTargetFps.toFloat())
    LipSyncConfigManager.setPreloadThreshold(bufferTarget)
    LipSyncConfigManager.config.chunkBufferSize = prebufferChunk
    return initializeStreaming()
}
