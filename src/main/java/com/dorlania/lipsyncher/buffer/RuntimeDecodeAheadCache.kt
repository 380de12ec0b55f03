package com.dorlania.lipsyncher.buffer

import android.graphics.Bitmap
import com.dorlania.lipsyncher.util.LipsyncLogger
import app.frame.CacheEndpoint
import app.frame.CacheTelemetry
import app.frame.Lane
import app.frame.LogLevel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Decode-ahead cache shared by the display lane and the producer lane.
 *
 * Both lanes read from one cache keyed by mapped frame index. The display lane only takes
 * frames that are already decoded and never waits on a miss; the producer lane may wait for
 * a frame through [awaitSharedFrame]. Decoding runs on a single refresh loop that fills the
 * display and producer lookahead windows.
 *
 *   - [stateLock] guards decodedFrames/pendingWaiters/decodingFrames/display+
 *     producerLane/generation/active/uniqueFrameCount;
 *   - [jobLock] guards producerJob/running (the single producer job);
 *   - The callbacks decode a frame by mapped-frame index and map a player
 *     render index to a mapped frame index.
 * The scope runs on the IO dispatcher limited to a single thread.
 */
internal class RuntimeDecodeAheadCache(
    private val decodeFrame: (Int) -> Bitmap?,
    private val mapCounterToFrameIndex: (Int, Int) -> Int,
) {
    private val displayLane = Lane()
    private val producerLane = Lane()
    private val stateLock = Any()
    private val jobLock = Any()
    private val decodedFrames = linkedMapOf<Int, Bitmap>()
    private val pendingWaiters = linkedMapOf<Int, MutableList<CompletableDeferred<Bitmap?>>>()
    private val decodingFrames = linkedSetOf<Int>()
    /**
     * limitedParallelism(1) keeps the refresh loop on one thread at a time, so its decodes run
     * serially.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    @Volatile
    private var producerJob: Job? = null
    @Volatile
    private var running = false
    private var generation = 0
    @Volatile
    private var active = false
    private var uniqueFrameCount = 0

    // Release this loop's job reference only if no newer job has since replaced it.
    private fun completeProducerJob(
        job: Job,
        cause: Throwable?,
    ) {
        synchronized(jobLock) {
            if (producerJob === job) {
                producerJob = null
            }
        }
    }

    /**
     * Display-lane entry point: return the already-decoded bitmap for [counter]'s
     * mapped frame if cached, else null. Never decodes.
     */
    fun getCachedFrameIfReady(counter: Int): Bitmap? {
        val mappedIndex =
            synchronized(stateLock) {
                if (!active || uniqueFrameCount <= 0) {
                    return null
                }
                // The mapping uses the uniqueFrameCount read under the same lock. If a clear runs
                // before the second lookup, that lookup finds an empty map and returns a miss.
                mapCounterToFrameIndex(counter, uniqueFrameCount)
            }
        // A recycled cached bitmap is treated as a miss: evict it and return null.
        val bitmap =
            synchronized(stateLock) {
                val cached = decodedFrames[mappedIndex]
                if (cached != null && cached.isRecycled) {
                    decodedFrames.remove(mappedIndex)
                    null
                } else {
                    cached
                }
            }
        if (bitmap != null) {
            logEvent(LogLevel.DEBUG, "DISPLAY_HIT", "counter=$counter mapped=$mappedIndex")
            return bitmap
        }
        logEvent(LogLevel.WARN, "DISPLAY_MISS", "counter=$counter mapped=$mappedIndex")
        return null
    }

    /**
     * Re-anchor both lanes for a frame range. If the frame count, anchor or lookahead
     * changed, starts a new generation, drops the cache and pending waiters and refreshes
     * the desired frames directly; otherwise just makes sure the producer loop is running.
     * A non-positive [uniqueFrameCount] clears the cache.
     */
    suspend fun initialize(
        initialDisplayIndex: Int,
        uniqueFrameCount: Int,
        displayLookaheadFrames: Int,
        producerLookaheadFrames: Int,
    ) {
        // A non-positive count goes through clear, which also cancels the producer loop.
        if (uniqueFrameCount <= 0) {
            clear()
            return
        }

        // Negative indices and lookaheads are clamped to 0, so a window always holds at least one
        // frame.
        val displayAnchor = initialDisplayIndex.coerceAtLeast(0)
        val displayLookahead = displayLookaheadFrames.coerceAtLeast(0)
        val producerLookahead = producerLookaheadFrames.coerceAtLeast(0)
        val waitersSnapshot: List<CompletableDeferred<Bitmap?>>
        val currentGeneration: Int
        val shouldRefreshNow: Boolean
        synchronized(stateLock) {
            // Unchanged also requires the producer lane to be inactive. Calling initialize while
            // the producer lane is primed always resets it and starts a new generation.
            val unchanged =
                active &&
                    this.uniqueFrameCount == uniqueFrameCount &&
                    displayLane.active &&
                    displayLane.anchor == displayAnchor &&
                    displayLane.lookahead == displayLookahead &&
                    producerLane.anchor == displayAnchor &&
                    producerLane.lookahead == producerLookahead &&
                    !producerLane.active
            if (unchanged) {
                currentGeneration = generation
                waitersSnapshot = emptyList()
                shouldRefreshNow = false
            } else {
                // Bumping the generation makes decodes already in flight discard their results
                // (see the stillCurrent check) and recycle the bitmaps.
                generation += 1
                currentGeneration = generation
                active = true
                this.uniqueFrameCount = uniqueFrameCount
                displayLane.anchor = displayAnchor
                displayLane.lookahead = displayLookahead
                displayLane.active = true
                producerLane.anchor = displayAnchor
                producerLane.lookahead = producerLookahead
                producerLane.active = false
                waitersSnapshot =
                    pendingWaiters.values
                        .flatten()
                        .also { pendingWaiters.clear() }
                decodedFrames.clear()
                decodingFrames.clear()
                shouldRefreshNow = true
            }
        }

        // Superseded waiters are completed with null after stateLock is released. Their
        // awaitSharedFrame calls then return null.
        waitersSnapshot.forEach { waiter ->
            if (!waiter.isCompleted) {
                waiter.complete(null)
            }
        }
        if (shouldRefreshNow) {
            logEvent(
                LogLevel.INFO,
                "INIT",
                details =
                    "displayAnchor=$displayAnchor displayLookahead=$displayLookahead " +
                        "producerLookahead=$producerLookahead",
            )
            // This runs the decodes synchronously on the caller before initialize returns, not on
            // the scope's single thread. decodingFrames stops the loop from decoding the same
            // index at the same time.
            refreshDesiredFrames(currentGeneration)
        } else {
            ensureProducerRunning()
        }
    }

    /**
     * Move the display lane's anchor to a new frame position without dropping
     * the decoded cache.
     */
    fun primeDisplay(displayIndex: Int) {
        val shouldEnsureProducer =
            synchronized(stateLock) {
                if (!active || uniqueFrameCount <= 0) {
                    false
                } else {
                    val desiredAnchor = displayIndex.coerceAtLeast(0)
                    val unchanged = displayLane.active && displayLane.anchor == desiredAnchor
                    // Priming reactivates the display lane even if it was inactive. No refresh is
                    // requested when the anchor is unchanged and the lane was already active.
                    displayLane.active = true
                    displayLane.anchor = desiredAnchor
                    !unchanged
                }
            }
        if (shouldEnsureProducer) {
            logEvent(LogLevel.DEBUG, "DISPLAY_PRIME", "anchor=${displayIndex.coerceAtLeast(0)}")
            ensureProducerRunning()
        }
    }

    /**
     * Activate the producer lane at [videoFrameIndex] and make sure the refresh
     * loop is running, so [awaitSharedFrame] can pull on demand. A no-op if the
     * lane is already active at this index.
     */
    fun primeProducer(videoFrameIndex: Int) {
        val shouldEnsureProducer =
            synchronized(stateLock) {
                if (!active || uniqueFrameCount <= 0) {
                    false
                } else {
                    val desiredAnchor = videoFrameIndex.coerceAtLeast(0)
                    val unchanged = producerLane.active && producerLane.anchor == desiredAnchor
                    producerLane.active = true
                    producerLane.anchor = desiredAnchor
                    !unchanged
                }
            }
        if (shouldEnsureProducer) {
            logEvent(LogLevel.DEBUG, "PRODUCER_PRIME", "anchor=${videoFrameIndex.coerceAtLeast(0)}")
            ensureProducerRunning()
        }
    }

    /**
     * Deactivate the producer lane and move its anchor to the current display
     * position, then let the refresh loop drop frames it no longer needs.
     */
    fun resetProducerLane(currentDisplayIndex: Int) {
        val shouldEnsureProducer =
            synchronized(stateLock) {
                if (!active || uniqueFrameCount <= 0) {
                    false
                } else {
                    val desiredAnchor = currentDisplayIndex.coerceAtLeast(0)
                    // This is a no-op only if the lane is already inactive at this anchor.
                    // Otherwise the next pass drops producer frames outside the display window.
                    val unchanged = !producerLane.active && producerLane.anchor == desiredAnchor
                    producerLane.active = false
                    producerLane.anchor = desiredAnchor
                    !unchanged
                }
            }
        if (shouldEnsureProducer) {
            logEvent(
                LogLevel.INFO,
                "PRODUCER_RESET",
                details = "displayAnchor=${currentDisplayIndex.coerceAtLeast(0)}",
            )
            ensureProducerRunning()
        }
    }

    /**
     * Drop all cache/decode working state, complete pending waiters with null and
     * cancel the producer loop.
     */
    fun clear() {
        val waitersSnapshot: List<CompletableDeferred<Bitmap?>>
        synchronized(stateLock) {
            generation += 1
            active = false
            uniqueFrameCount = 0
            displayLane.active = false
            displayLane.anchor = 0
            displayLane.lookahead = 0
            producerLane.active = false
            producerLane.anchor = 0
            producerLane.lookahead = 0
            decodingFrames.clear()
            decodedFrames.clear()
            waitersSnapshot =
                if (pendingWaiters.isEmpty()) {
                    emptyList()
                } else {
                    pendingWaiters.values.flatten().also { pendingWaiters.clear() }
                }
        }
        synchronized(jobLock) {
            // Clearing running and cancelling stop the loop at its next isActive check. A decode
            // already running finishes, and its result is dropped because the generation was
            // bumped.
            running = false
            producerJob?.cancel()
            producerJob = null
        }
        waitersSnapshot.forEach { waiter ->
            if (!waiter.isCompleted) {
                waiter.complete(null)
            }
        }
        LipsyncLogger.i(LOG_TAG, "CLEAR runtime decode cache reset")
    }

    /**
     * Producer-lane entry point: return the cached bitmap for [counter]'s mapped frame,
     * or register a waiter and suspend until the refresh loop has decoded it. Returns
     * null when the cache is inactive or the decode failed or was superseded.
     */
    suspend fun awaitSharedFrame(counter: Int): Bitmap? {
        val waitState: Pair<Int, CompletableDeferred<Bitmap?>>
        synchronized(stateLock) {
            if (!active || uniqueFrameCount <= 0) {
                return null
            }
            val mappedIndex = mapCounterToFrameIndex(counter, uniqueFrameCount)
            val cached = decodedFrames[mappedIndex]
            if (cached != null && !cached.isRecycled) {
                // logEvent takes stateLock again. JVM monitors are reentrant, so calling it here
                // while holding the lock is allowed.
                logEvent(LogLevel.DEBUG, "PRODUCER_HIT", "counter=$counter mapped=$mappedIndex")
                return cached
            }
            if (cached != null && cached.isRecycled) {
                decodedFrames.remove(mappedIndex)
            }
            val waiter = CompletableDeferred<Bitmap?>()
            // Waiters are keyed by mapped index, so counters that map to the same frame share one
            // decode.
            pendingWaiters.getOrPut(mappedIndex) { mutableListOf() }.add(waiter)
            waitState = mappedIndex to waiter
        }

        val (mappedIndex, waiter) = waitState
        val waitStartMs = System.currentTimeMillis()
        logEvent(LogLevel.WARN, "PRODUCER_WAIT", "counter=$counter mapped=$mappedIndex")
        // A frame is decoded only if it falls inside the display or producer window. A waiter for
        // any other frame stays pending until a later initialize or clear completes it with null.
        ensureProducerRunning()
        // Null means the decode failed or the waiter was superseded by initialize or clear. READY
        // is not logged in that case.
        val bitmap = waiter.await() ?: return null
        val waitMillis = System.currentTimeMillis() - waitStartMs
        logEvent(
            LogLevel.INFO,
            "PRODUCER_READY",
            "counter=$counter mapped=$mappedIndex waitMs=$waitMillis",
        )
        // The map entry is read again after waking, and the stored bitmap is preferred. The
        // awaited bitmap is used only if it is not recycled and the cache is still active.
        return synchronized(stateLock) {
            val cachedBitmap = decodedFrames[mappedIndex]
            when {
                cachedBitmap != null && !cachedBitmap.isRecycled -> cachedBitmap
                !bitmap.isRecycled && isCurrentGeneration(generation) -> bitmap
                else -> null
            }
        }
    }

    private fun refreshDesiredFrames(currentGeneration: Int) {
        val desiredIndices = desiredIndices(currentGeneration) ?: return
        val evictedIndices: List<Int>
        synchronized(stateLock) {
            if (!isCurrentGeneration(currentGeneration)) {
                return
            }
            // Evicted bitmaps are only removed from the map, never recycled here. Each locked step
            // rechecks the generation and stops if a clear or initialize intervened.
            evictedIndices = decodedFrames.keys.filterNot { it in desiredIndices }
        }
        if (evictedIndices.isNotEmpty()) {
            synchronized(stateLock) {
                if (!isCurrentGeneration(currentGeneration)) {
                    return
                }
                evictedIndices.forEach { decodedFrames.remove(it) }
            }
            logEvent(
                LogLevel.INFO,
                "EVICT",
                details = "stale=${evictedIndices.size}",
            )
        }

        val indicesToDecode =
            synchronized(stateLock) {
                if (!isCurrentGeneration(currentGeneration)) {
                    return
                }
                desiredIndices
                    .filter { mappedIndex ->
                        val cachedBitmap = decodedFrames[mappedIndex]
                        // Treat a recycled cached bitmap as a gap so it is re-decoded.
                        if (cachedBitmap != null && !cachedBitmap.isRecycled) {
                            false
                        } else {
                            if (cachedBitmap != null && cachedBitmap.isRecycled) {
                                decodedFrames.remove(mappedIndex)
                            }
                            // Claiming the index in decodingFrames lets only one refresh pass
                            // decode it. The claim is released after the decode whatever the
                            // result.
                            if (mappedIndex in decodingFrames) {
                                false
                            } else {
                                decodingFrames += mappedIndex
                                true
                            }
                        }
                    }
            }

        indicesToDecode.forEach { mappedIndex ->
            val decodeStartMs = System.currentTimeMillis()
            val bitmap =
                try {
                    decodeFrame(mappedIndex)
                } catch (_: Throwable) {
                    null
                }
            val decodeElapsedMs = System.currentTimeMillis() - decodeStartMs
            val waitersSnapshot: List<CompletableDeferred<Bitmap?>>
            val stillCurrent: Boolean
            synchronized(stateLock) {
                stillCurrent = isCurrentGeneration(currentGeneration)
                // The in-flight mark is dropped even for a stale generation, and no bitmap is
                // stored then. Waiters registered since are still completed.
                decodingFrames -= mappedIndex
                if (stillCurrent && bitmap != null) {
                    decodedFrames[mappedIndex] = bitmap
                }
                // Waiters are released even when the decode failed or the generation is stale,
                // receiving null or the bitmap.
                waitersSnapshot = pendingWaiters.remove(mappedIndex)?.toList().orEmpty()
            }
            // A frame decoded for a superseded generation was never stored, so it is recycled
            // here. A stored frame is not, even if a clear or initialize has run since, because
            // the display lane may hold it. Its waiters still receive it, and awaitSharedFrame
            // turns a recycled bitmap into null.
            if (!stillCurrent && bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
            waitersSnapshot.forEach { waiter ->
                if (!waiter.isCompleted) {
                    waiter.complete(bitmap)
                }
            }
            logEvent(
                if (bitmap != null) LogLevel.INFO else LogLevel.WARN,
                "DECODE",
                "mapped=$mappedIndex elapsedMs=$decodeElapsedMs waiters=${waitersSnapshot.size} " +
                    "result=${if (bitmap != null) "ready" else "null"}",
            )
        }
    }

    private fun ensureProducerRunning() {
        // Request another refresh pass and start the single refresh loop unless one is already active.
        synchronized(jobLock) {
            running = true
            // If the loop is still active, setting running is enough. The loop sees it before it
            // decides to exit.
            if (producerJob != null && producerJob?.isActive == true) {
                return
            }
            val job =
                scope.launch {
                    // Keep refreshing while new passes are requested.
                    while (isActive) {
                        val currentGeneration =
                            synchronized(jobLock) {
                                if (!running) {
                                    // Dropped under jobLock, so a request made after this exit
                                    // starts a new loop instead of relying on this ending one.
                                    completeProducerJob(coroutineContext.job, null)
                                    return@launch
                                }
                                running = false
                                synchronized(stateLock) { generation }
                            }
                        refreshDesiredFrames(currentGeneration)
                    }
                }
            producerJob = job
            // completeProducerJob compares by identity, so an old job that finishes late never
            // clears the reference to a newer job.
            job.invokeOnCompletion { cause ->
                completeProducerJob(job, cause)
            }
        }
    }

    private fun desiredIndices(currentGeneration: Int): LinkedHashSet<Int>? =
        synchronized(stateLock) {
            if (!isCurrentGeneration(currentGeneration)) {
                return null
            }
            if (uniqueFrameCount <= 0) {
                return null
            }
            // Insertion order puts the display window first, so display frames are decoded before
            // producer frames. A frame in both windows appears once.
            linkedSetOf<Int>().also { desiredIndices ->
                desiredIndices += laneFrames(displayLane)
                desiredIndices += laneFrames(producerLane)
            }
        }

    private fun isCurrentGeneration(currentGeneration: Int): Boolean =
        active && generation == currentGeneration

    /**
     * snapshot reads the guarded state without locking, so callers must hold stateLock, as
     * logEvent does.
     */
    private fun snapshot(): CacheTelemetry {
        val desiredIndices =
            if (!active || uniqueFrameCount <= 0) {
                emptySet()
            } else {
                linkedSetOf<Int>().apply {
                    addAll(laneFrames(displayLane))
                    addAll(laneFrames(producerLane))
                }
            }
        return CacheTelemetry(
            cacheSize = decodedFrames.values.count { !it.isRecycled },
            desiredSize = desiredIndices.size,
            inFlightCount = decodingFrames.size,
            waiterCount = pendingWaiters.values.sumOf { it.size },
            display = laneStatus(displayLane),
            producer = laneStatus(producerLane),
        )
    }

    private fun laneFrames(lane: Lane): Set<Int> {
        if (!lane.active || uniqueFrameCount <= 0) {
            return emptySet()
        }
        val indices = linkedSetOf<Int>()
        // The range is inclusive, so the window holds lookahead + 1 frames. For example, anchor 10
        // with lookahead 2 covers counters 10, 11 and 12. Counters that map to the same frame
        // collapse into one entry.
        for (offset in 0..lane.lookahead) {
            indices += mapCounterToFrameIndex(lane.anchor + offset, uniqueFrameCount)
        }
        return indices
    }

    private fun laneStatus(lane: Lane): CacheEndpoint {
        if (!lane.active || uniqueFrameCount <= 0) {
            return CacheEndpoint(
                isActive = false,
                anchorIndex = lane.anchor,
                windowSize = 0,
                readyCount = 0,
                isCurrentReady = false,
            )
        }

        // readyCount is the run of ready frames from offset 0 up to the first gap. Ready, ready,
        // missing gives 2 even if later offsets are ready.
        var contiguous = 0
        var currentReady = false
        for (offset in 0..lane.lookahead) {
            val mappedIndex = mapCounterToFrameIndex(lane.anchor + offset, uniqueFrameCount)
            // Count only a usable (non-recycled) cached bitmap, as the hit/await paths do.
            val cached = decodedFrames[mappedIndex]
            val ready = cached != null && !cached.isRecycled
            if (offset == 0) {
                currentReady = ready
            }
            if (ready && contiguous == offset) {
                contiguous += 1
            } else if (!ready) {
                break
            }
        }
        return CacheEndpoint(
            isActive = true,
            anchorIndex = lane.anchor,
            windowSize = lane.lookahead + 1,
            readyCount = contiguous,
            isCurrentReady = currentReady,
        )
    }

    private fun logEvent(
        level: LogLevel,
        eventName: String,
        details: String,
    ) {
        val state = synchronized(stateLock) { snapshot() }
        val message = "$eventName $details ${describeCache(state)}"
        when (level) {
            LogLevel.DEBUG -> LipsyncLogger.d(LOG_TAG, message)
            LogLevel.INFO -> LipsyncLogger.i(LOG_TAG, message)
            LogLevel.WARN -> LipsyncLogger.w(LOG_TAG, message)
        }
    }

    private companion object {
        const val LOG_TAG = "DecodePath"

        fun describeCache(state: CacheTelemetry): String =
            "cache=${state.cacheSize}/${state.desiredSize} inFlight=${state.inFlightCount} " +
                "waiters=${state.waiterCount} " +
                "display=${describeLane(state.display)} producer=${describeLane(state.producer)}"

        fun describeLane(state: CacheEndpoint): String =
            if (!state.isActive) {
                "inactive"
            } else {
                "anchor=${state.anchorIndex} ready=${state.readyCount}/${state.windowSize} " +
                    "current=${if (state.isCurrentReady) "ready" else "missing"}"
            }
    }
}
