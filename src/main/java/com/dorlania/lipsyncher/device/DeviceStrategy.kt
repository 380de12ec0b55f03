package com.dorlania.lipsyncher.device

interface DeviceStrategy {
    /**
     * loadModel matches this exact string: "GPU" and "NPU" select those accelerators, anything
     * else selects CPU.
     */
    fun getName(): String
    fun getNumThreads(): Int
    fun setNumThreads(numThreads: Int)
    
    /**
     * Configure strategy based on device and model
     */
    fun configure(): Result<Boolean>
}
