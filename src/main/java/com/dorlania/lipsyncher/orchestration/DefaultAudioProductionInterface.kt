/*
 * Wraps one AudioSyncManager behind AudioProductionInterface, creating it on the first
 * configureAudio call and reusing it on every later call. configureAudio picks a prepare method on
 * the manager from the AudioConfig source kind and records whether it succeeded. The duration,
 * frame-count and readiness getters read from that manager and report 0, 0 or false until
 * configureAudio has created one. Readiness is true only after a successful configuration.
 */
package com.dorlania.lipsyncher.orchestration

import android.content.Context
import com.dorlania.lipsyncher.audio.AudioSyncManager
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * 기본 오디오 생산자 구현
 * 기존 AudioSyncManager를 AudioProductionInterface로 래핑
 */
class DefaultAudioProductionInterface(
    private val context: Context
) : AudioProductionInterface {
    
    /**
     * Stays null until the first configureAudio call, then keeps the same instance for the life of
     * this object.
     */
    private var audioSyncManager: AudioSyncManager? = null
    /**
     * Holds the outcome of the most recent configureAudio call that returned a Result, so a later
     * failed call turns readiness off while the manager stays in place.
     */
    private var audioConfigured = false
    
    override fun getAudioSyncManager(): AudioSyncManager? = audioSyncManager
    override suspend fun configureAudio(audioConfig: AudioConfig): Result<Boolean> {
        return try {
            LipsyncLogger.i("AudioProductionInterface", "🔍 CONFIGURE AUDIO DEBUG START")
            LipsyncLogger.i("AudioProductionInterface", "  Current audioSyncManager: ${if (audioSyncManager != null) "EXISTS" else "NULL"}")
            audioSyncManager?.let { manager ->
                LipsyncLogger.i("AudioProductionInterface", "  Current totalAudioFrames: ${manager.totalAudioFrames}")
            }
            
            // Reconfiguring reuses the existing manager instead of replacing it, so
            // getAudioSyncManager keeps returning the same instance.
            if (audioSyncManager == null) {
                LipsyncLogger.i("AudioProductionInterface", "  Creating NEW AudioSyncManager...")
                audioSyncManager = AudioSyncManager(context)
            } else {
                LipsyncLogger.i("AudioProductionInterface", "  Using EXISTING AudioSyncManager")
            }
            
            // Cannot be null here, because the branch above assigns it whenever it was null.
            val manager = audioSyncManager!!
            
            val audioSource = audioConfig.audioSource
            LipsyncLogger.i("AudioProductionInterface", "  Audio source: $audioSource")
            LipsyncLogger.i("AudioProductionInterface", "  Video frame count: ${audioConfig.videoFrameCount}")
            LipsyncLogger.i("AudioProductionInterface", "  Video frame rate: ${audioConfig.videoFrameRate}")
            
            // Each source kind maps to one prepare call that receives the video frame count.
            // ExternalPath returns a failure without touching the manager.
            val result = when (audioSource) {
                is AudioConfig.AudioSource.AssetFile -> {
                    manager.prepareAudioSync(audioSource.fileName, audioConfig.videoFrameCount)
                }
                is AudioConfig.AudioSource.UriFile -> {
                    manager.prepareAudioSyncFromUri(audioSource.context, audioSource.uri, audioConfig.videoFrameCount)
                }
                is AudioConfig.AudioSource.ExternalPath -> {
                    Result.failure(UnsupportedOperationException("External path not yet supported"))
                }
                is AudioConfig.AudioSource.Base64PCM16 -> {
                    manager.prepareAudioSyncFromBase64PCM16(
                        audioSource.base64Data,
                        audioSource.sampleRate,
                        audioSource.channels,
                        audioSource.sampleWidth,
                        audioConfig.videoFrameCount
                    )
                }
                is AudioConfig.AudioSource.StreamingPCM16 -> {
                    manager.prepareAudioSyncFromStreamingPCM16(
                        audioSource.sampleRate,
                        audioSource.channels,
                        audioSource.sampleWidth,
                        audioSource.startAfterMs,
                        audioConfig.videoFrameCount
                    )
                }
            }
            
            // Set only from a returned Result. When an exception jumps to the catch block, the
            // previous value is kept.
            audioConfigured = result.isSuccess
            LipsyncLogger.i("AudioProductionInterface", "  Configuration result: ${result.isSuccess}")
            LipsyncLogger.i("AudioProductionInterface", "  Final totalAudioFrames: ${manager.totalAudioFrames}")
            LipsyncLogger.i("AudioProductionInterface", "🔍 CONFIGURE AUDIO DEBUG END")
            
            result
            
        } catch (e: Exception) {
            // Exceptions from building the manager or from a prepare call come back as a failed
            // Result instead of propagating.
            LipsyncLogger.e("AudioProductionInterface", "❌ Configure audio error", e)
            Result.failure(e)
        }
    }
    
    override fun getAudioDurationMs(): Long {
        // Converts seconds to milliseconds and truncates. For example, 2.3456 s becomes 2345.6 and
        // then 2345 ms.
        return audioSyncManager?.let { manager ->
            (manager.audioDurationSec * 1000).toLong()
        } ?: 0
    }
    
    override fun getTotalAudioFrames(): Int {
        // Reads the count afresh on every call, so in streaming mode it can grow between calls.
        return audioSyncManager?.let { manager ->
            val totalFrames = manager.totalAudioFrames
            // 🎵 디버깅 로그 (스트리밍 모드일 때만)
            if (manager.isStreamingMode()) {
                LipsyncLogger.d("AudioProductionInterface", "🎵 Streaming mode - totalFrames: $totalFrames, isActive: ${manager.isStreamingActive}")
            }
            totalFrames
        } ?: 0
    }
    
    override fun isAudioReady(): Boolean {
        return audioSyncManager?.let { manager ->
            if (!audioConfigured) {
                // This return leaves isAudioReady itself, not just the let block, so an
                // unconfigured manager reports false.
                return false
            }
            
            // 스트리밍 모드에서는 AudioSyncManager.isReady() 체크를 우회
            if (manager.isStreamingMode()) {
                // These two values are only logged. In streaming mode readiness depends only on a
                // successful configuration, even with zero frames so far.
                val isStreamingActive = manager.isStreamingActive
                val totalFrames = manager.totalAudioFrames
                LipsyncLogger.d("AudioProductionInterface", "🎵 Streaming mode audio ready check: isStreamingActive=$isStreamingActive, totalFrames=$totalFrames, result=true (always true in streaming mode)")
                // 스트리밍 모드에서는 configured 상태면 준비 완료로 간주
                true
            } else {
                // 일반 모드에서는 기존 isReady() 체크 사용
                manager.isReady
            }
        } ?: false
    }
}
