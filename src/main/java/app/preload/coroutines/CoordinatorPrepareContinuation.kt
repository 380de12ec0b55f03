package app.preload.coroutines

import com.dorlania.lipsyncher.preload.AvatarPreloadCoordinator

/**
 * Delegates to preloadFrames, passing the frame count through without any change.
 */
internal suspend fun AvatarPreloadCoordinator.prepareCoordinator(frameCount: Int) = preloadFrames(frameCount)
