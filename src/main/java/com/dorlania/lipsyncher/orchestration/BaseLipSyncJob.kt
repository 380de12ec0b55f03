/*
 * Runs a lip-sync job through a lifecycle of initialize, start, pause, resume and stop. Each step
 * runs under one Mutex, checks the atomic flags, moves currentState, then calls the matching
 * abstract on* hook. A hook that returns failure or throws sends the state to ERROR. Subclasses
 * supply the hooks and can run background work through launchSafeJob on one dedicated
 * "FrameThread" dispatcher. Call initialize before start; pause and resume only act while running.
 * release tears down the scope and dispatcher without the mutex and resets every flag.
 */
package com.dorlania.lipsyncher.orchestration

import app.coroutine.JobRunnerLambda
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * LipSyncJob의 기본 구현체
 */
abstract class BaseLipSyncJob(
    val jobName: String
) : LipSyncJob {
    
    /**
     * Stop cancels and clears this job, and release cancels it. Nothing in this class assigns it a
     * job, so the subclass sets it.
     */
    var mainJob: Job? = null
    
    /**
     * This is the state reported by getState. It is tracked apart from the flags below, so after a
     * failed pause the state is ERROR while isRunning stays true.
     */
    val currentState = AtomicReference(JobState.IDLE)
    /**
     * The query methods read these flags without the mutex. The lifecycle methods write them under
     * stateMutex, and release writes them without it.
     */
    val isInitialized = AtomicBoolean(false)
    val isRunning = AtomicBoolean(false) 
    val isPaused = AtomicBoolean(false)
    
    // Job 스코프 (단일 "FrameThread" 스레드에서 실행)
    private val jobDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "FrameThread")
    }.asCoroutineDispatcher()
    /**
     * The scope's context combines the SupervisorJob with the single-thread dispatcher. Every
     * coroutine launched here therefore shares that one thread.
     */
    val jobScope = CoroutineScope(SupervisorJob() + jobDispatcher)
    
    // 상태 변경을 위한 Mutex
    val stateMutex = Mutex()
    
    // 라이프사이클 콜백 (서브클래스에서 구현)
    abstract suspend fun onInitialize(): Result<Boolean>
    abstract suspend fun onStart(): Result<Boolean>
    abstract suspend fun onStop(): Result<Boolean>
    abstract suspend fun onPause(): Result<Boolean>
    abstract suspend fun onResume(): Result<Boolean>
    abstract fun onRelease()
    
    // === LipSyncJob 인터페이스 구현 ===
    
    override suspend fun initialize(): Result<Boolean> = stateMutex.withLock {
        try {
            // A repeat call returns success(true) without running onInitialize again.
            if (isInitialized.get()) {
                LipsyncLogger.d(TAG, "$jobName already initialized")
                return@withLock Result.success(true)
            }
            
            LipsyncLogger.i(TAG, "$jobName initializing...")
            changeState(JobState.INITIALIZING)
            
            // The hook runs while stateMutex is held. Mutex is not reentrant, so a hook that calls
            // initialize, start, stop, pause or resume on this job would suspend forever.
            val result = onInitialize()
            if (result.isSuccess) {
                isInitialized.set(true)
                changeState(JobState.IDLE)
                LipsyncLogger.i(TAG, "✅ $jobName initialized successfully")
                result
            } else {
                changeState(JobState.ERROR)
                LipsyncLogger.e(TAG, "❌ $jobName initialization failed", result.exceptionOrNull())
                result
            }
        } catch (e: Exception) {
            changeState(JobState.ERROR)
            LipsyncLogger.e(TAG, "❌ $jobName initialization error", e)
            Result.failure(e)
        }
    }
    
    override suspend fun start(): Result<Boolean> = stateMutex.withLock {
        try {
            // Calling start before initialize returns a failure rather than throwing.
            if (!isInitialized.get()) {
                val message = "$jobName not initialized. Call initialize() first."
                LipsyncLogger.w(TAG, message)
                return@withLock Result.failure(IllegalStateException(message))
            }
            
            if (isRunning.get()) {
                LipsyncLogger.d(TAG, "$jobName already running")
                return@withLock Result.success(true)
            }
            
            LipsyncLogger.i(TAG, "🚀 $jobName starting...")
            // The state and flags are set before onStart, so the hook already sees isRunning as
            // true. If the hook fails, both flags are rolled back.
            changeState(JobState.RUNNING)
            isRunning.set(true)
            isPaused.set(false)
            
            val result = onStart()
            if (result.isSuccess) {
                LipsyncLogger.i(TAG, "✅ $jobName started successfully")
                result
            } else {
                isRunning.set(false)
                isPaused.set(false)
                changeState(JobState.ERROR)
                LipsyncLogger.e(TAG, "❌ $jobName start failed", result.exceptionOrNull())
                result
            }
        } catch (e: Exception) {
            isRunning.set(false)
            isPaused.set(false)
            changeState(JobState.ERROR)
            LipsyncLogger.e(TAG, "❌ $jobName start error", e)
            Result.failure(e)
        }
    }
    
    override suspend fun stop(): Result<Boolean> = stateMutex.withLock {
        try {
            if (!isRunning.get()) {
                LipsyncLogger.d(TAG, "$jobName already stopped")
                return@withLock Result.success(true)
            }
            
            LipsyncLogger.i(TAG, "⏹️ $jobName stopping...")
            // The state becomes STOPPING before mainJob is cancelled, so onStateChanged observes
            // it while the work is still winding down.
            changeState(JobState.STOPPING)
            
            // main job 취소
            mainJob?.cancel()
            mainJob = null
            
            // If onStop fails, isRunning stays true. A later stop call then retries the hook
            // instead of returning early.
            val result = onStop()
            if (result.isSuccess) {
                isRunning.set(false)
                isPaused.set(false)
                changeState(JobState.STOPPED)
                LipsyncLogger.i(TAG, "✅ $jobName stopped successfully")
                result
            } else {
                changeState(JobState.ERROR)
                LipsyncLogger.e(TAG, "❌ $jobName stop failed", result.exceptionOrNull())
                result
            }
        } catch (e: Exception) {
            changeState(JobState.ERROR)
            LipsyncLogger.e(TAG, "❌ $jobName stop error", e)
            Result.failure(e)
        }
    }
    
    override suspend fun pause(): Result<Boolean> = stateMutex.withLock {
        try {
            // This is a no-op success before start, after stop, or on a second pause.
            if (!isRunning.get() || isPaused.get()) {
                LipsyncLogger.d(TAG, "$jobName not running or already paused")
                return@withLock Result.success(true)
            }
            
            LipsyncLogger.i(TAG, "⏸️ $jobName pausing...")
            // The state moves to PAUSED before onPause runs, but isPaused is set only once the
            // hook succeeds.
            changeState(JobState.PAUSED)
            
            val result = onPause()
            if (result.isSuccess) {
                isPaused.set(true)
                LipsyncLogger.i(TAG, "✅ $jobName paused successfully")
                result
            } else {
                changeState(JobState.ERROR)
                LipsyncLogger.e(TAG, "❌ $jobName pause failed", result.exceptionOrNull())
                result
            }
        } catch (e: Exception) {
            changeState(JobState.ERROR)
            LipsyncLogger.e(TAG, "❌ $jobName pause error", e)
            Result.failure(e)
        }
    }
    
    override suspend fun resume(): Result<Boolean> = stateMutex.withLock {
        try {
            // Only isPaused is checked. stop clears isPaused, so resume after stop returns success
            // without calling onResume.
            if (!isPaused.get()) {
                LipsyncLogger.d(TAG, "$jobName not paused")
                return@withLock Result.success(true)
            }
            
            LipsyncLogger.i(TAG, "▶️ $jobName resuming...")
            changeState(JobState.RUNNING)
            
            val result = onResume()
            if (result.isSuccess) {
                isPaused.set(false)
                LipsyncLogger.i(TAG, "✅ $jobName resumed successfully")
                result
            } else {
                changeState(JobState.ERROR)
                LipsyncLogger.e(TAG, "❌ $jobName resume failed", result.exceptionOrNull())
                result
            }
        } catch (e: Exception) {
            changeState(JobState.ERROR)
            LipsyncLogger.e(TAG, "❌ $jobName resume error", e)
            Result.failure(e)
        }
    }
    
    override fun release() {
        try {
            LipsyncLogger.i(TAG, "🗑️ $jobName releasing resources...")
            
            // 모든 job 취소
            mainJob?.cancel()
            // Cancelling jobScope and closing its dispatcher are permanent. After release,
            // launchSafeJob returns an already-cancelled job even if initialize is called again.
            // release is not suspend and does not take stateMutex.
            jobScope.cancel()
            // Closing the dispatcher shuts down its executor, which ends the FrameThread.
            jobDispatcher.close()
            
            // 상태 초기화
            isInitialized.set(false)
            isRunning.set(false)
            isPaused.set(false)
            // The state is reset before onRelease, so onStateChanged sees, for example, RUNNING ->
            // IDLE before the subclass cleans up.
            changeState(JobState.IDLE)
            
            // 서브클래스에서 정리
            onRelease()
            
            LipsyncLogger.i(TAG, "✅ $jobName resources released")
        } catch (e: Exception) {
            // Exceptions are only logged. If onRelease throws, the flags and state have already
            // been reset.
            LipsyncLogger.e(TAG, "❌ $jobName release error", e)
        }
    }
    
    // === State Query ===
    
    override fun getState(): JobState = currentState.get()
    override fun isPaused(): Boolean = isPaused.get()
    override fun isRunning(): Boolean {
        val runningState = isRunning.get()
        LipsyncLogger.e("CRITICALBUG", "🔍 $jobName.isRunning() called -> returning $runningState")
        return runningState
    }
    
    // === Helper Methods ===
    
    /**
     * 상태 확인 헬퍼
     */
    fun checkState(vararg validStates: JobState): Boolean {
        // With no arguments, validStates is empty and the result is false.
        return currentState.get() in validStates
    }
    
    /**
     * 상태 변경 알림 (서브클래스에서 오버라이드 가능)
     */
    open fun onStateChanged(oldState: JobState, newState: JobState) {
        // 기본 구현은 아무것도 하지 않음
    }
    
    /**
     * 상태 변경
     */
    fun changeState(newState: JobState) {
        // getAndSet swaps atomically, so each concurrent caller gets a distinct old value. The
        // listener fires only on a real change: calling changeState(RUNNING) twice notifies once.
        // It runs on the caller's thread, usually while stateMutex is held.
        val oldState = currentState.getAndSet(newState)
        if (oldState != newState) {
            LipsyncLogger.v(TAG, "$jobName state change: $oldState -> $newState")
            onStateChanged(oldState, newState)
        }
    }
    
    /**
     * 비동기 작업 실행 헬퍼
     */
    fun launchSafeJob(block: suspend CoroutineScope.() -> Unit): Job {
        // Blocks run on the single FrameThread, so they never run in parallel. The SupervisorJob
        // keeps one failed block from cancelling the others. A cancelled block is not an error.
        return jobScope.launch {
            // The block is wrapped together with this job instance and invoked with the launched
            // coroutine's scope.
            JobRunnerLambda(block, this@BaseLipSyncJob)(this)
        }
    }
    
    /**
     * 특정 상태 변경을 기다리는 함수
     */
    suspend fun waitForState(targetState: JobState, timeoutMs: Long = 5000): Boolean {
        // The loop polls every 50 ms; the default 5000 ms allows about 100 checks. It returns true
        // at once if the state already matches and false on timeout. The mutex is not taken, so a
        // state held for less than one poll interval may not be observed.
        return withTimeoutOrNull(timeoutMs) {
            while (currentState.get() != targetState) {
                delay(50)
            }
            true
        } ?: false
    }
    
    companion object {
        /**
         * One tag is shared by every subclass; messages tell jobs apart by jobName.
         */
        private const val TAG = "BaseLipSyncJob"
    }
}
