package com.dorlania.lipsyncher.orchestration

/**
 * Lifecycle state of a [LipSyncJob].
 */
enum class JobState {
    IDLE,
    INITIALIZING,
    RUNNING,
    PAUSED,
    STOPPING,
    STOPPED,
    ERROR
}
