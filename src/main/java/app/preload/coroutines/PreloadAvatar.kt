/*
 * Exposes the coordinator's preload as an internal suspending entry point.
 */
package app.preload.coroutines

import com.dorlania.lipsyncher.preload.AvatarPreloadCoordinator

internal suspend fun AvatarPreloadCoordinator.preloadAvatar() = preload()
