/*
 * Wraps the decoder's decodeAll, passing each decoded frame with its index to the suspending
 * callback.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.DecodedAvatarFrame
import com.dorlania.lipsyncher.preload.MediaCodecAvatarFrameDecoder

internal suspend fun MediaCodecAvatarFrameDecoder.decodeAllFrames(
    frameCount: Int,
    onFrame: suspend (Int, DecodedAvatarFrame) -> Unit,
) = decodeAll(frameCount, onFrame)
