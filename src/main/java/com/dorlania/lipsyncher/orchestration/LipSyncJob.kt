package com.dorlania.lipsyncher.orchestration

/**
 * 🎯 Lip Sync Job Interface
 * 
 * Base interface for all lip-sync jobs
 */
interface LipSyncJob {
    /**
     * İşi başlatır
     * @return Başarılı ise true
     */
    suspend fun start(): Result<Boolean>
    
    /**
     * İşi durdurur
     * @return Başarılı ise true
     */
    suspend fun stop(): Result<Boolean>
    
    /**
     * İşi duraklatır
     * @return Başarılı ise true
     */
    suspend fun pause(): Result<Boolean>
    
    /**
     * İşi devam ettirir
     * @return Başarılı ise true
     */
    suspend fun resume(): Result<Boolean>
    
    /**
     * İş durumunu döndürür
     */
    fun getState(): JobState
    
    /**
     * İş çalışıyor mu?
     */
    fun isRunning(): Boolean
    
    /**
     * İş duraklatılmış mı?
     */
    fun isPaused(): Boolean
    
    /**
     * İş kaynaklarını temizler
     */
    fun release()
    
    /**
     * İşi initialize eder
     * @return Başarılı ise true
     */
    suspend fun initialize(): Result<Boolean>
}
