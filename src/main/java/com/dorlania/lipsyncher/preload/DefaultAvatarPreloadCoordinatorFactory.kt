/*
 * Builds an AvatarPreloadCoordinator for one avatar by deriving both video asset names from
 * avatarName and wiring them to MediaCodec decoders and to the frame and mouth-input store
 * adapters.
 */
package com.dorlania.lipsyncher.preload

import android.content.Context
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor

internal class DefaultAvatarPreloadCoordinatorFactory : AvatarPreloadCoordinatorFactory {
    override fun create(
        context: Context,
        avatarName: String,
        preProcessor: Wav2LipPreProcessor
    ): AvatarPreloadCoordinator {
        // For an avatar named "demo", the assets are demo.mp4 and demo_mouth.mp4, and the mouth
        // path is also handed to the coordinator.
        val mouthAssetPath = "${avatarName}_mouth.mp4"
        return AvatarPreloadCoordinator(
            avatarDecoder = MediaCodecAvatarFrameDecoder(context, "$avatarName.mp4"),
            mouthDecoder = MediaCodecAvatarFrameDecoder(context, mouthAssetPath),
            yuvFrameHelper = YuvFrameHelper(),
            mouthAssetPath = mouthAssetPath,
            frameStoreWriter = AvatarFrameBufferStoreAdapter(context, avatarName),
            mouthInputStoreWriter = Wav2LipInputBufferStoreAdapter(context, avatarName)
        )
    }
}
