package com.dorlania.lipsyncher.orchestration

/**
 * 🎯 Lip Sync Coordinator Interface
 */
interface LipSyncCoordinator {
    /**
     * İki işi koordine eder
     * @param producer Frame üretici işi
     * @param display Gösterici işi
     * @return Koordinasyon başarısı
     */
    suspend fun coordinate(producer: FrameProducer, display: FrameDisplay): Result<Boolean>
    
    /**
     * İş durumlarını senkronize eder
     * @return Senkronizasyon başarısı
     */
    suspend fun synchronizeStates(): Result<Boolean>
    
    /**
     * İş sağlığını izler
     * @return İş sağlık durumu
     */
    fun monitorJobs(): JobHealthStatus
}
