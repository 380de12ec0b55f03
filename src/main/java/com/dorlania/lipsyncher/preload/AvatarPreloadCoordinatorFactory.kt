/*
 * Builds an AvatarPreloadCoordinator for a named avatar from an Android context and a
 * Wav2LipPreProcessor.
 */
package com.dorlania.lipsyncher.preload

import android.content.Context
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor

internal interface AvatarPreloadCoordinatorFactory {
    fun create(
        context: Context,
        avatarName: String,
        preProcessor: Wav2LipPreProcessor,
    ): AvatarPreloadCoordinator
}
