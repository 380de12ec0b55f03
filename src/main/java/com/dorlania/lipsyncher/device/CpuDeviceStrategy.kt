/*
 * Implements DeviceStrategy for CPU, keeping a thread count that starts at 1 and always
 * configuring successfully.
 */
package com.dorlania.lipsyncher.device

import com.dorlania.lipsyncher.util.LipsyncLogger

class CpuDeviceStrategy : DeviceStrategy {
    
    private var threadCount: Int = 1
    
    override fun getName(): String {
        return "CPU"
    }
    
    override fun getNumThreads(): Int {
        return threadCount
    }
    
    /**
     * Stores the value unchecked; TFLiteInference.loadModel raises anything below 1 to 1.
     */
    override fun setNumThreads(numThreads: Int) {
        this.threadCount = numThreads
        LipsyncLogger.d("CpuDeviceStrategy", "CPU threads set to: $numThreads")
    }
    
    override fun configure(): Result<Boolean> {
        LipsyncLogger.d("CpuDeviceStrategy", "Configuring CPU strategy with $threadCount threads")
        // CPU strategy is always ready
        return Result.success(true)
    }
}
