package com.dorlania.lipsyncher.orchestration

/**
 * 🏥 Job Health Status
 * 
 * İş sağlık durumu
 */
data class JobHealthStatus(
    /** Producer job sağlıklı mı? */
    val isProducerHealthy: Boolean = true,
    
    /** Display job sağlıklı mı? */
    val isDisplayHealthy: Boolean = true,
    
    /** Mesaj kuyruğu boyutu */
    val messageQueueSize: Int = 0,
    
    /** Maksimum kuyruk boyutu */
    val maxQueueSize: Int = 0,
    
    /** Kuyruk taşıyor mu? */
    val isQueueOverflowing: Boolean = false,
    
    /** Son heartbeat zamanı */
    val lastHeartbeat: Long = 0L
)
