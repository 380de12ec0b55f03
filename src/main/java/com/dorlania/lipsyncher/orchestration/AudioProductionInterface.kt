package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.audio.AudioSyncManager

/**
 * 오디오 제작 작업의 공통 인터페이스
 */
interface AudioProductionInterface {
    /**
     * 오디오 서비스의 SyncManager 접근
     */
    fun getAudioSyncManager(): AudioSyncManager?
    
    /**
     * 오디오가 준비되었는지 확인
     */
    fun isAudioReady(): Boolean
    
    /**
     * 전체 오디오 시간을 프레임 수로 반환
     */
    fun getTotalAudioFrames(): Int
    
    /**
     * 오디오 재생 서비스 초기화
     */
    suspend fun configureAudio(audioConfig: AudioConfig): Result<Boolean>
    
    /**
     * 오디오 길이 (밀리초)
     */
    fun getAudioDurationMs(): Long
}
