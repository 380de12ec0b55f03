package com.dorlania.lipsyncher.orchestration

import com.dorlania.lipsyncher.sync.LipSyncData

/**
 * Producer 인터페이스
 * 
 * LipSync 데이터를 생성하고 상태를 관리하는 컴포넌트
 */
interface FrameProducer : LipSyncJob, MessageProducer {
    /**
     * 설정 구성
     */
    fun configure(config: FrameProductionConfig)
    
    /**
     * 오디오 설정
     */
    suspend fun configureAudio(audioConfig: AudioConfig): Result<Boolean>
    
    /**
     * 생산 진행률
     */
    fun getProgress(): ProductionProgress
    
    /**
     * 생산 통계
     */
    fun getStatistics(): ProductionStatistics
    
    /**
     * AudioProductionInterface 반환
     */
    fun getAudioProductionInterface(): AudioProductionInterface?
    
    /**
     * 스트리밍 오디오 청크 처리
     * @param base64Chunk Base64로 인코딩된 PCM16 오디오 청크
     * @param isLastChunk 마지막 청크 여부
     * @return 처리 성공 여부
     */
    suspend fun enqueueStreamingChunk(base64Chunk: String, isLastChunk: Boolean = false): Result<Boolean>
}
