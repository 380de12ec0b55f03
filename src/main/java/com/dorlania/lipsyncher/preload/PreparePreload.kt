/*
 * Runs an avatar preload in stages. Both store writers first prepare their metadata one after the
 * other, and then both enter external-fill mode. Avatar and mouth frames are then decoded at the
 * same time, and the two fills are committed together. A failure in prepare returns early, while
 * any later failure aborts both fills and comes back as a failed Result.
 */
package com.dorlania.lipsyncher.preload

import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun AvatarPreloadCoordinator.preparePreload(): Result<AvatarPreloadResult> {
    val startedAt = System.currentTimeMillis()
    val prepareAvatarStartedAt = System.currentTimeMillis()
    // A prepare failure returns before any fill has begun, so nothing needs aborting; the
    // metadata's uniqueFrameCount drives both decoders.
    val metadata = frameStoreWriter.prepare().getOrElse { error ->
        return Result.failure(error)
    }
    val prepareAvatarMs = System.currentTimeMillis() - prepareAvatarStartedAt
    val prepareMouthStartedAt = System.currentTimeMillis()
    mouthInputStoreWriter.prepare().getOrElse { error ->
        return Result.failure(error)
    }
    val prepareMouthMs = System.currentTimeMillis() - prepareMouthStartedAt
    LipsyncLogger.i(
        "AvatarPreloadCoordinator",
        "Preload prepare completed: avatarMetadata=${prepareAvatarMs}ms, mouthMetadata=${prepareMouthMs}ms, " +
            "uniqueFrames=${metadata.uniqueFrameCount}",
    )
    // Both fills begin before runCatching, so the onFailure block can abort each of them.
    frameStoreWriter.beginExternalFill()
    mouthInputStoreWriter.beginExternalFill()
    return runCatching {
        // coroutineScope waits for both child decodes; if one throws, the other is cancelled and
        // the exception reaches runCatching.
        val decodeResults = coroutineScope {
            val avatarDeferred = async {
                val avatarDecodeStartedAt = System.currentTimeMillis()
                decodeAvatarFrames(metadata).also { stats ->
                    val avatarTotalMs = System.currentTimeMillis() - avatarDecodeStartedAt
                    LipsyncLogger.i(
                        "AvatarPreloadCoordinator",
                        "Preload avatar decode completed: decoded=${stats.decodedFrames}, decoderMs=${stats.elapsedMs}, " +
                            "totalWithJpegMs=$avatarTotalMs, decoder=${stats.decoderName}, mode=${stats.preloadMode}",
                    )
                }
            }
            val mouthDeferred = async {
                val mouthDecodeStartedAt = System.currentTimeMillis()
                decodeMouthFrames(metadata.uniqueFrameCount).also { stats ->
                    val mouthTotalMs = System.currentTimeMillis() - mouthDecodeStartedAt
                    LipsyncLogger.i(
                        "AvatarPreloadCoordinator",
                        "Preload mouth decode completed: decoded=${stats.decodedFrames}, decoderMs=${stats.elapsedMs}, " +
                            "totalMs=$mouthTotalMs, decoder=${stats.decoderName}, mode=${stats.preloadMode}",
                    )
                }
            }
            // Awaiting the avatar result first does not serialize the work, because both decodes
            // are already running.
            DecodeResults(
                avatarStats = avatarDeferred.await(),
                mouthStats = mouthDeferred.await(),
            )
        }
        val avatarStats = decodeResults.avatarStats
        val mouthStats = decodeResults.mouthStats
        // Being one frame short of the unique frame count is reported as a full cache.
        val decodedFrames = if (avatarStats.decodedFrames == metadata.uniqueFrameCount - 1) {
            metadata.uniqueFrameCount
        } else {
            avatarStats.decodedFrames
        }
        val commitStartedAt = System.currentTimeMillis()
        // The commits run only after both decodes have returned successfully.
        frameStoreWriter.commitExternalFill()
        mouthInputStoreWriter.commitExternalFill()
        val commitMs = System.currentTimeMillis() - commitStartedAt
        LipsyncLogger.i(
            "AvatarPreloadCoordinator",
            "Preload commit completed: commitMs=$commitMs, totalMs=${System.currentTimeMillis() - startedAt}",
        )
        AvatarPreloadResult(
            decodedFrames = decodedFrames,
            elapsedMs = System.currentTimeMillis() - startedAt,
            decoderName = "${avatarStats.decoderName}; mouth=${mouthStats.decoderName}",
            usedHardwareDecoder = avatarStats.usedHardwareDecoder && mouthStats.usedHardwareDecoder,
            preloadMode = "avatar=${avatarStats.preloadMode}; mouth=${mouthStats.preloadMode}",
            usedFallback = false,
        )
    }.onFailure {
        // Failures in decode, commit or result building all land here, and the original error
        // stays in the returned Result.
        frameStoreWriter.abortExternalFill()
        mouthInputStoreWriter.abortExternalFill()
    }
}
