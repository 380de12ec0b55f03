/*
 * Loads an avatar video from app assets with MediaMetadataRetriever and keeps its distinct frames
 * either as Bitmaps or as JPEG byte arrays, serving them by a looped frame counter. The avatar
 * name is set and the video metadata read first, because the unique frame count from the metadata
 * sizes every frame array. Frames are then extracted in one batch through a colour paint, after
 * which ready is set. A second path fills the JPEG array from outside through begin, write, commit
 * or abort under a private lock. In JPEG mode, reads go through the decode-ahead cache, which has
 * to be initialized and primed before it returns frames.
 */
package com.dorlania.lipsyncher.buffer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.media.MediaMetadataRetriever

import com.dorlania.lipsyncher.config.LipSyncConfigManager
import com.dorlania.lipsyncher.util.LipsyncLogger

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 아바타 비디오 프레임을 Bitmap 또는 JPEG 바이트로 보관하는 버퍼
 */
object AvatarFrameBuffer {

    /**
     * Bitmap per unique frame, read only while jpegMode is false.
     */
    internal var frames: Array<Bitmap?> = emptyArray()
    /**
     * JPEG bytes per unique frame; whole arrays are swapped in, and the volatile write lets other
     * threads see the new array.
     */
    @Volatile
    internal var jpegFrames: Array<ByteArray?> = emptyArray()
    /**
     * Staging array for an external fill, touched only inside synchronized(lock).
     */
    internal var externalFrames: Array<ByteArray?> = emptyArray()
    @Volatile
    internal var jpegMode = false
    @Volatile
    internal var externalFillActive = false
    /**
     * Looped length used as the bounds for every getter; with 100 unique frames it is 200, so
     * valid indices are 0..199.
     */
    var frameCount = 0
        internal set
    /**
     * Starts from the config FPS; getFrameIndexForTime is its only reader here.
     */
    var frameRate = LipSyncConfigManager.targetFps
        internal set
    /**
     * Defaults stay in place when the video metadata has no width or height.
     */
    var videoWidth = 720
        internal set
    var videoHeight = 1280
        internal set
    /**
     * Serializes prepareMetadata and initialize so two avatar loads cannot interleave their field
     * writes.
     */
    internal val mutex = Mutex()
    @Volatile
    internal var ready = false
    internal var avatarName: String = ""
    /**
     * Distinct frames reported by the video metadata; sizes frames, jpegFrames and externalFrames.
     */
    var uniqueFrameCount = 0
        internal set
    /**
     * The cache gets decodeJpegFrame, which reads jpegFrames, and the counter-to-frame mapping
     * that the getters also use.
     */
    private val decodeAheadCache = RuntimeDecodeAheadCache(
        ::decodeJpegFrame,
        Wav2LipInputBuffer::mapCounterToFrameIndex,
    )
    /**
     * Guards the external fill methods only; it is a separate guard from mutex.
     */
    private val lock = Any()
    /**
     * Replaced by prepareMetadataLocked with the avatar name plus ".mp4".
     */
    internal var videoFileName: String = "chloe_realistic.mp4"

    fun isInitialized(): Boolean = ready

    fun isInJpegMode(): Boolean = jpegMode

    /**
     * 비디오에서 프레임 배치 추출
     */
    internal fun loadFrameChunkUltraFast(
        retriever: MediaMetadataRetriever,
        startFrame: Int,
        numFrames: Int,
        colorArrangePaint: Paint?
    ): Int {
        var loaded = 0
        // Read once per batch, so every frame of one call is stored in the same form.
        val compressToJpeg = LipSyncConfigManager.isJpegCompressionEnabled
        val jpegQuality = LipSyncConfigManager.jpegStorageQuality

        // 배치로 프레임 추출
        val bitmaps = retriever.getFramesAtIndex(startFrame, numFrames)
        for ((index, bitmap) in bitmaps.withIndex()) {
            // Both arrays need at least startFrame + numFrames slots, or the stores below throw.
            val frameIndex = startFrame + index

            // 페인트(색 보정) 적용
            val finalBitmap = if (colorArrangePaint != null) {
                // Canvas needs a mutable bitmap, so an ARGB_8888 copy is made and the decoder's
                // bitmap is recycled at once.
                val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                bitmap.recycle()
                val canvas = Canvas(mutableBitmap)
                canvas.drawBitmap(mutableBitmap, 0f, 0f, colorArrangePaint)
                mutableBitmap
            } else {
                bitmap
            }

            // JPEG 압축 또는 원본 저장
            if (compressToJpeg) {
                val outputStream = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream)
                jpegFrames[frameIndex] = outputStream.toByteArray()
                // Only the JPEG bytes are kept, so the bitmap is freed right after compression.
                finalBitmap.recycle() // 즉시 bitmap 해제 (메모리 절약)
            } else {
                // The bitmap itself is kept, and release later recycles it.
                frames[frameIndex] = finalBitmap
            }

            loaded++
        }

        // A short batch only logs; loaded reports what arrived, and the unfilled slots stay null.
        if (bitmaps.size != numFrames) {
            LipsyncLogger.w("AvatarFrameBuffer", "Expected $numFrames frames in batch starting at $startFrame but got ${bitmaps.size}")
        }

        return loaded
    }

    /**
     * 아바타별 색 보정 페인트 생성 (chloe_realistic만 RGB 오프셋 적용)
     */
    internal fun createColorArrangePaint(): Paint {
        // Only the exact name "chloe_realistic" gets non-zero values in the offset column; every
        // other avatar gets the identity matrix, so its colours pass through unchanged.
        val matrix = if (avatarName == "chloe_realistic") {
            ColorMatrix().apply {
                set(
                    floatArrayOf(
                        1f, 0f, 0f, 0f, 17f,
                        0f, 1f, 0f, 0f, 9f,
                        0f, 0f, 1f, 0f, 20f,
                        0f, 0f, 0f, 1f, 0f,
                    )
                )
            }
        } else {
            ColorMatrix().apply {
                set(
                    floatArrayOf(
                        1f, 0f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 1f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f,
                    )
                )
            }
        }
        return Paint().apply {
            colorFilter = ColorMatrixColorFilter(matrix)
        }
    }

    /**
     * Returns null for an out-of-range index or an empty slot; inMutable lets callers draw on the
     * decoded bitmap.
     */
    internal fun decodeJpegFrame(index: Int): Bitmap? {
        val jpegData = jpegFrames.getOrNull(index) ?: return null
        val options = BitmapFactory.Options().apply {
            inMutable = true
        }
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size, options)
    }

    /**
     * 🚀 빠른 비디오 메타데이터 추출
     */
    private suspend fun extractVideoMetadataFast(context: Context): Result<Boolean> = withContext(Dispatchers.IO) {
        // Any exception, such as a missing asset, becomes a failed Result instead of propagating.
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                // use closes the asset descriptor once the retriever has its data source.
                context.assets.openFd(videoFileName).use { descriptor ->
                    retriever.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                }
                videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: videoWidth
                videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: videoHeight
                // A missing or non-numeric count becomes 0, which makes the result false and
                // frameCount 0.
                uniqueFrameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toIntOrNull() ?: 0
                // Playback runs forward and back (ping-pong), so the looped length is twice the
                // unique count.
                frameCount = uniqueFrameCount * 2
                uniqueFrameCount > 0
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * Expects uniqueFrameCount from the metadata step; with it unset, the arrays have no slots.
     */
    internal suspend fun loadFramesUltraFast(context: Context): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                context.assets.openFd(videoFileName).use { descriptor ->
                    retriever.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                }
                // Fresh arrays replace earlier ones, so slots the batch does not fill stay null.
                frames = arrayOfNulls(uniqueFrameCount)
                jpegFrames = arrayOfNulls(uniqueFrameCount)
                // The whole video is extracted as one batch starting at frame 0.
                val loaded = loadFrameChunkUltraFast(retriever, 0, uniqueFrameCount, createColorArrangePaint())
                jpegMode = LipSyncConfigManager.isJpegCompressionEnabled
                // Success is true when at least one frame was stored.
                loaded > 0
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * Both callers here run it inside mutex.withLock.
     */
    internal suspend fun prepareMetadataLocked(
        context: Context,
        avatarName: String,
    ): Result<Boolean> {
        this.avatarName = avatarName
        // For example, avatar "chloe_realistic" reads the asset "chloe_realistic.mp4".
        videoFileName = "$avatarName.mp4"
        return extractVideoMetadataFast(context)
    }

    internal suspend fun prepareMetadata(
        context: Context,
        avatarName: String,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            prepareMetadataLocked(context, avatarName)
        }
    }

    /**
     * Metadata and frame loading run in one hold of the mutex. A metadata failure is returned
     * without loading, and on load success ready takes the loaded flag.
     */
    suspend fun initialize(
        context: Context,
        avatarName: String,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            prepareMetadataLocked(context, avatarName).fold(
                onSuccess = {
                    loadFramesUltraFast(context).onSuccess { loaded -> ready = loaded }
                },
                onFailure = { Result.failure(it) },
            )
        }
    }

    /**
     * Clears the decode cache, drops the bitmaps and sets ready to false, so getters return null
     * until commit. uniqueFrameCount must already be known, because it sizes the staging array.
     */
    internal fun beginExternalFill() {
        synchronized(lock) {
            clearRuntimeDecodeState()
            frames = emptyArray()
            externalFrames = Array(uniqueFrameCount) { null }
            externalFillActive = true
            ready = false
        }
    }

    internal fun writeExternalFrame(index: Int, jpegData: ByteArray) {
        synchronized(lock) {
            // Each require throws IllegalArgumentException when fill has not begun or the index is
            // outside 0 until uniqueFrameCount.
            require(externalFillActive) { "External fill has not started" }
            require(index in 0 until uniqueFrameCount) { "Frame index out of bounds: $index" }
            externalFrames[index] = jpegData
        }
    }

    /**
     * The staging array becomes the JPEG store as is, so unwritten slots stay null. The runtime
     * decode state must then be initialized again before cached reads return frames.
     */
    internal fun commitExternalFill() {
        synchronized(lock) {
            require(externalFillActive) { "External fill has not started" }
            frames = emptyArray()
            jpegFrames = externalFrames
            externalFrames = emptyArray()
            jpegMode = true
            externalFillActive = false
            ready = true
        }
    }

    /**
     * Only the staging array is dropped; begin already emptied frames and cleared ready, so the
     * buffer stays unready until initialize or another fill.
     */
    internal fun abortExternalFill() {
        synchronized(lock) {
            externalFrames = emptyArray()
            externalFillActive = false
        }
    }

    /**
     * Compresses first, because priming does nothing unless jpegMode is true; display and producer
     * lanes are then primed from the same index.
     */
    suspend fun initializeDecodeWindow(initialDisplayIndex: Int, preloadThreshold: Int) {
        withContext(Dispatchers.IO) {
            compressAllToJpeg()
            primeDisplayDecodeAhead(initialDisplayIndex)
            primeProducerDecodeAhead(initialDisplayIndex)
        }
    }

    /**
     * Activates the decode-ahead cache at the display index (negative starts at 0). Not ready,
     * non-JPEG, or zero frames clears the runtime decode state, so no cache from an earlier setup
     * stays active. resetPressure is accepted for callers and has no effect here.
     */
    suspend fun initializeRuntimeDecodeState(initialDisplayIndex: Int = 0, resetPressure: Boolean = false) {
        withContext(Dispatchers.IO) {
            if (!ready || !jpegMode || uniqueFrameCount <= 0) {
                clearRuntimeDecodeState()
                return@withContext
            }

            // For example, -5 becomes 0.
            decodeAheadCache.initialize(
                initialDisplayIndex = initialDisplayIndex.coerceAtLeast(0),
                uniqueFrameCount = uniqueFrameCount,
                displayLookaheadFrames = LipSyncConfigManager.displayDecodeLookaheadFrames,
                producerLookaheadFrames = LipSyncConfigManager.producerDecodeLookaheadFrames,
            )

            LipsyncLogger.i(
                "AvatarFrameBuffer",
                "🪟 Runtime decode-ahead initialized: displayLookahead=${LipSyncConfigManager.displayDecodeLookaheadFrames}, producerLookahead=${LipSyncConfigManager.producerDecodeLookaheadFrames}, initialDisplayIndex=${initialDisplayIndex.coerceAtLeast(0)}",
            )
        }
    }

    fun primeProducerDecodeAhead(videoFrameIndex: Int) {
        // Silently does nothing before load, in bitmap mode, or with no frames.
        if (!ready || !jpegMode || uniqueFrameCount <= 0) return
        decodeAheadCache.primeProducer(videoFrameIndex)
    }

    fun primeDisplayDecodeAhead(displayIndex: Int) {
        if (!ready || !jpegMode || uniqueFrameCount <= 0) return
        decodeAheadCache.primeDisplay(displayIndex)
    }

    /**
     * While playing, the producer lane follows the current index; otherwise it is reset to it.
     */
    fun updateProducerDecodeWindow(currentIndex: Int, isPlaying: Boolean) {
        if (isPlaying) {
            primeProducerDecodeAhead(currentIndex)
        } else {
            resetProducerDecodeLane(currentIndex)
        }
    }

    fun updateDisplayDecodeWindow(currentIndex: Int) {
        primeDisplayDecodeAhead(currentIndex)
    }

    fun resetProducerDecodeLane(currentDisplayIndex: Int) {
        if (!ready || !jpegMode || uniqueFrameCount <= 0) return
        decodeAheadCache.resetProducerLane(currentDisplayIndex)
    }

    fun resetProducerDecodeWindowToDisplay(currentDisplayIndex: Int) {
        resetProducerDecodeLane(currentDisplayIndex)
    }

    /**
     * Returns what the cache holds with no copy here, unlike getFrame.
     */
    fun getFrameForDisplay(index: Int): Bitmap? = getDisplayFrameIfReady(index)

    /**
     * In JPEG mode a cached decode is copied into a new mutable bitmap; on a cache miss the JPEG
     * is decoded directly from jpegFrames. In bitmap mode the stored bitmap itself is returned.
     * The cache is keyed by the counter, and the arrays by the mapped unique index.
     */
    fun getFrame(index: Int): Bitmap? {
        if (!ready) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame buffer not initialized")
            return null
        }

        if (index !in 0..<frameCount) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame index out of bounds: $index (max: ${frameCount - 1})")
            return null
        }

        val uniqueIndex = Wav2LipInputBuffer.mapCounterToFrameIndex(
            counter = index,
            uniqueFrameCount = uniqueFrameCount,
        )

        return if (jpegMode) {
            decodeAheadCache.getCachedFrameIfReady(index)?.let { decodedFrame ->
                val copyStartTime = System.currentTimeMillis()
                val frameCopy = decodedFrame.copy(decodedFrame.config ?: Bitmap.Config.ARGB_8888, true)
                val copyTime = System.currentTimeMillis() - copyStartTime
                LipsyncLogger.d(
                    "AvatarFrameBuffer",
                    "⚡ WINDOW COPY: ${copyTime}ms (frame=$index mapped=$uniqueIndex)"
                )
                frameCopy
            } ?: run {
                jpegFrames.getOrNull(uniqueIndex)?.let { jpegData ->
                    val startTime = System.currentTimeMillis()
                    val options = BitmapFactory.Options().apply {
                        inMutable = true  // 편집 가능한 비트맵 생성
                    }
                    val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size, options)
                    val decodeTime = System.currentTimeMillis() - startTime
                    LipsyncLogger.d(
                        "AvatarFrameBuffer",
                        "⏱️ JPEG DECODE: ${decodeTime}ms (${jpegData.size / 1024}KB, frame=$index)"
                    )
                    bitmap
                }
            }
        } else {
            frames[uniqueIndex]
        }
    }

    /**
     * Bitmap mode falls back to getFrame. In JPEG mode the frame is primed first so the cache has
     * it queued, then the call suspends until it is decoded and returns a mutable copy.
     */
    suspend fun awaitProducerFrame(videoFrameIndex: Int): Bitmap? {
        if (!ready) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame buffer not initialized")
            return null
        }

        if (videoFrameIndex !in 0..<frameCount) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame index out of bounds: $videoFrameIndex (max: ${frameCount - 1})")
            return null
        }

        if (!jpegMode) {
            return getFrame(videoFrameIndex)
        }

        primeProducerDecodeAhead(videoFrameIndex)
        return decodeAheadCache.awaitSharedFrame(videoFrameIndex)?.let { sharedFrame ->
            sharedFrame.copy(sharedFrame.config ?: Bitmap.Config.ARGB_8888, true)
        }
    }

    /**
     * Never decodes; in JPEG mode it returns null until the cache has decoded the frame.
     */
    fun getDisplayFrameIfReady(index: Int): Bitmap? {
        if (!ready) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame buffer not initialized")
            return null
        }

        if (index !in 0..<frameCount) {
            LipsyncLogger.w("AvatarFrameBuffer", "Frame index out of bounds: $index (max: ${frameCount - 1})")
            return null
        }

        val uniqueIndex = Wav2LipInputBuffer.mapCounterToFrameIndex(
            counter = index,
            uniqueFrameCount = uniqueFrameCount,
        )
        return if (jpegMode) {
            decodeAheadCache.getCachedFrameIfReady(index)
        } else {
            frames[uniqueIndex]
        }
    }

    /**
     * Example: 5500 ms in a 4000 ms loop is 1500 ms, which is frame 37 at 25 fps, then clamped to
     * frameCount - 1. A loopDurationMs of zero makes the Long remainder throw.
     */
    fun getFrameIndexForTime(currentTimeMs: Long, loopDurationMs: Long): Int {
        if (!ready || frameCount == 0) {
            return 0
        }

        val currentTimeInVideo = currentTimeMs % loopDurationMs
        // This local shadows the property only for the arithmetic below.
        val frameRate = frameRate.toDouble()
        val frameIndex = ((currentTimeInVideo / 1000.0) * frameRate).toInt()

        return frameIndex.coerceIn(0, frameCount - 1)
    }

    fun clearRuntimeDecodeState() {
        decodeAheadCache.clear()
    }

    /**
     * 🚀 안전한 리소스 해제 - 메모리 누수 방지
     */
    suspend fun releaseForNewAvatar() {
        // Runs release on the main dispatcher.
        withContext(Dispatchers.Main) {
            release()
        }
    }

    /**
     * Keeps existing JPEG slots and compresses only bitmaps whose slot is empty; null bitmaps are
     * skipped and their slots stay null.
     */
    fun compressAllToJpeg(quality: Int = LipSyncConfigManager.jpegStorageQuality) {
        if (jpegMode) {
            LipsyncLogger.d("AvatarFrameBuffer", "Already in JPEG mode, skipping compression")
            return
        }

        // The cache is cleared so no decode runs against the arrays while they are rebuilt.
        clearRuntimeDecodeState()
        val startTime = System.currentTimeMillis()
        var totalOriginalSize = 0L
        var totalCompressedSize = 0L
        var compressedFrameCount = 0

        // A mismatched array is replaced, which discards any JPEGs it held.
        if (jpegFrames.size != uniqueFrameCount) {
            jpegFrames = Array(uniqueFrameCount) { null }
        }

        for (i in 0 until uniqueFrameCount) {
            val existingJpeg = jpegFrames[i]
            if (existingJpeg != null) {
                totalCompressedSize += existingJpeg.size
                compressedFrameCount++
                continue
            }

            val bitmap = frames.getOrNull(i) ?: continue
            totalOriginalSize += bitmap.byteCount

            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            val jpegData = outputStream.toByteArray()
            jpegFrames[i] = jpegData
            totalCompressedSize += jpegData.size
            compressedFrameCount++
        }

        // JPEG mode is set before the bitmaps are dropped, so a reader never indexes the empty
        // array in bitmap mode.
        jpegMode = true
        frames = emptyArray()

        val elapsedTime = System.currentTimeMillis() - startTime
        LipsyncLogger.i("AvatarFrameBuffer", "📦 JPEG compression completed: $compressedFrameCount/$uniqueFrameCount frames in ${elapsedTime}ms")
        LipsyncLogger.i("AvatarFrameBuffer", "📦 Memory: JPEG total=${totalCompressedSize / 1024}KB, saved ~${"%.1f".format((totalOriginalSize - totalCompressedSize) / (1024.0 * 1024.0))}MB")
        // Integer division, so 8 MB original over 3 MB compressed logs 2x.
        LipsyncLogger.i("AvatarFrameBuffer", "📦 Compression ratio: ~${if (totalCompressedSize > 0) totalOriginalSize / totalCompressedSize else 0L}x")
    }

    /**
     * 🚀 ULTRA FAST: 빠른 리소스 해제
     */
    fun release() {
        try {
            // Does nothing unless ready is true; uniqueFrameCount and the video size are left as
            // they are.
            if (ready) {
                clearRuntimeDecodeState()
                for (bitmap in frames) {
                    bitmap?.recycle()
                }
                frames = emptyArray()
                jpegFrames = emptyArray()
                externalFrames = emptyArray()
                jpegMode = false
                externalFillActive = false
                frameCount = 0
                ready = false

                LipsyncLogger.i("AvatarFrameBuffer", "🗑️ Ultra fast buffer resources released")
            }

        } catch (e: Exception) {
            // Errors are logged and not rethrown, so callers continue after a failed release.
            LipsyncLogger.e("AvatarFrameBuffer", "❌ Error during release", e)
        }
    }
}
