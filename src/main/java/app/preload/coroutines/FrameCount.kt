/*
 * Exposes the decoder's getFrameCount as an internal suspending call.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.MediaCodecAvatarFrameDecoder

internal suspend fun MediaCodecAvatarFrameDecoder.frameCount() = getFrameCount()
