package com.dorlania.lipsyncher.device

import com.dorlania.lipsyncher.util.LipsyncLogger

class GpuDeviceStrategy : DeviceStrategy {
    
    private var threadCount: Int = 1
    
    /**
     * Must stay exactly "GPU" for loadModel to choose the GPU accelerator.
     */
    override fun getName(): String {
        return "GPU"
    }
    
    override fun getNumThreads(): Int {
        // GPU doesn't use threads the same way, but we track it anyway
        return threadCount
    }
    
    /**
     * Used only when GPU compilation fails and loadModel falls back to CPU.
     */
    override fun setNumThreads(numThreads: Int) {
        this.threadCount = numThreads
        LipsyncLogger.d("GpuDeviceStrategy", "GPU threads set to: $numThreads (Note: Usually not applicable for GPU)")
    }
    
    override fun configure(): Result<Boolean> {
        LipsyncLogger.d("GpuDeviceStrategy", "Configuring GPU strategy")
        // GPU strategy is ready - actual GPU configuration happens in TFLiteInference
        return Result.success(true)
    }
}
