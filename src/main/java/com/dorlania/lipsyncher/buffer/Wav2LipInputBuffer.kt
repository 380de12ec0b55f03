package com.dorlania.lipsyncher.buffer

import android.content.Context
import android.graphics.Rect
import com.dorlania.lipsyncher.process.Wav2LipPreProcessor
import com.dorlania.lipsyncher.util.LipsyncLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.IOException
import kotlin.math.floor

/**
 * Manages mouth-region Float32 buffers for Wav2Lip input.
 *
 * The player advances a monotonic mouth-input counter. That counter
 * maps to unique avatar frames with a repeating ping-pong sequence. Input slots
 * are retained per unique frame.
 *
 * ## Memory Layout
 * Each mouth tensor: 48 * 48 * 3 channels * 4 bytes = 27,648 bytes (27KB).
 */
object Wav2LipInputBuffer {

    const val MOUTH_TENSOR_WIDTH = 48
    const val MOUTH_TENSOR_HEIGHT = 48
    const val MOUTH_TENSOR_CHANNELS = 3
    /**
     * 48 * 48 * 3 = 6,912 floats per tensor, and writeExternalTensor rejects any other length.
     */
    const val MOUTH_TENSOR_SIZE = MOUTH_TENSOR_WIDTH * MOUTH_TENSOR_HEIGHT * MOUTH_TENSOR_CHANNELS

    internal val mutex = Mutex()

    /**
     * Read without any lock by the getters and written under fillLock or, by prepareMetadataLocked,
     * under mutex, so it must stay volatile.
     */
    @Volatile
    internal var initialized = false

    // All mouth tensors, indexed by unique frame index
    private var mouthTensors: Array<FloatArray?> = emptyArray()
    private var externalTensors: Array<FloatArray?> = emptyArray()

    // Calculated mouth coordinates, indexed by unique frame index
    private var mouthRects: Array<Rect?> = emptyArray()

    // Face coordinates loaded from JSON
    private var faceRects: Array<Rect?> = emptyArray()

    // Scale factors (96 / face size), indexed by unique frame index
    private var scaleFactors: Array<Pair<Float, Float>?> = emptyArray()

    // Count of unique processed frames and total looped playback frames.
    private var uniqueFrameCount = 0
    /**
     * Number of looped playback counters, which is the valid range for the counter-based getters.
     */
    var frameCount = 0
        private set

    // Current avatar name for face coordinates
    internal var avatarName: String = ""

    // Asset file holding the face coordinates of the current avatar
    internal var faceCoordinatesFile: String = "avatar_realistic.json"

    val isInitialized: Boolean get() = initialized

    /**
     * Returns the mapped playback frame index for a monotonic frame counter.
     * The sequence is a ping-pong that repeats every two full sweeps.
     */
    fun mapCounterToFrameIndex(counter: Int, uniqueFrameCount: Int): Int {
        val sequenceLength = uniqueFrameCount * 2
        val sequencePosition = counter % sequenceLength

        // The first half plays forward; the second half mirrors it, starting again from the last
        // frame.
        return if (sequencePosition < uniqueFrameCount) {
            sequencePosition
        } else {
            val mirroredIndex = uniqueFrameCount - 1
            mirroredIndex - (sequencePosition - uniqueFrameCount)
        }
    }

    /**
     * Gets the mouth input tensor for a monotonic mouth-input counter.
     *
     * @param index Monotonic mouth-input counter.
     */
    fun getMouthInputData(index: Int): FloatArray? {
        if (!initialized) {
            LipsyncLogger.w("Wav2LipInputBuffer", "Wav2Lip input buffer not initialized")
            return null
        }

        // The bound is the looped frame count, not the unique count; the mapping below brings any
        // valid counter into 0 until uniqueFrameCount.
        if (index !in 0 until frameCount) {
            LipsyncLogger.w("Wav2LipInputBuffer", "Input index out of bounds: $index (max: ${frameCount - 1})")
            return null
        }

        val mappedIndex = mapCounterToFrameIndex(index, uniqueFrameCount)
        return mouthTensors[mappedIndex]
    }

    internal suspend fun prepareMetadata(context: Context, avatarName: String): Result<Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            prepareMetadataLocked(context, avatarName)
        }
    }

    /**
     * Prepare metadata and coordinates without accepting intermediate tensors.
     * Tensors are written separately through [beginExternalFill] and [writeExternalTensor].
     */
    internal fun prepareMetadataLocked(context: Context, avatarName: String): Result<Boolean> {
        // Both counts are copied from AvatarFrameBuffer, so its metadata must be prepared before
        // this runs.
        val frameBuffer = AvatarFrameBuffer
        if (frameBuffer.uniqueFrameCount <= 0) {
            LipsyncLogger.e("Wav2LipInputBuffer", "AvatarFrameBuffer metadata must be prepared first")
            return Result.failure(IllegalStateException("AvatarFrameBuffer metadata not prepared"))
        }

        // The tensors held were filled for the earlier counts, so the getters return null until
        // the next fill is committed.
        initialized = false
        this.avatarName = avatarName
        // Must be set before loadFaceCoordinates, which opens this asset name.
        faceCoordinatesFile = "$avatarName.json"
        uniqueFrameCount = frameBuffer.uniqueFrameCount
        frameCount = frameBuffer.frameCount
        LipsyncLogger.i(
            "Wav2LipInputBuffer",
            "Preparing $uniqueFrameCount mouth-input slots (${frameCount} looped playback frames)"
        )

        // Order matters: calculateMouthCoordinates reads the faceRects and scaleFactors filled
        // here.
        val coordinateResult = loadFaceCoordinates(context)
        if (coordinateResult.isFailure) return coordinateResult
        return calculateMouthCoordinates()
    }

    /**
     * Initialize the Wav2Lip input buffer's metadata and coordinates on the IO dispatcher.
     *
     * @param context Android context for assets access
     * @param avatarName Avatar name for face coordinate file
     * @param preProcessor Image preprocessor (not used by this step)
     * @return Result containing success or error information
     */
    suspend fun initialize(
        context: Context,
        avatarName: String,
        preProcessor: Wav2LipPreProcessor
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            prepareMetadataLocked(context, avatarName)
        }
    }

    /**
     * The fill methods are plain functions, so they use this monitor rather than the coroutine
     * mutex; the two locks do not exclude each other.
     */
    private val fillLock = Any()

    internal fun beginExternalFill() {
        synchronized(fillLock) {
            // Sized from the current uniqueFrameCount, so metadata must be prepared before a fill
            // begins.
            externalTensors = arrayOfNulls(uniqueFrameCount)
            externalFillActive = true
            // The getters return null from here until commitExternalFill succeeds, including after
            // an abort.
            initialized = false
        }
    }

    internal fun writeExternalTensor(index: Int, tensor: FloatArray) {
        synchronized(fillLock) {
            require(externalFillActive) { "External fill has not started" }
            require(index in 0 until uniqueFrameCount) { "Tensor index out of bounds: $index" }
            require(tensor.size == MOUTH_TENSOR_SIZE) {
                "Invalid mouth tensor size for frame $index: ${tensor.size}, expected $MOUTH_TENSOR_SIZE"
            }
            // The array is stored as given, and a later write to the same index replaces it.
            externalTensors[index] = tensor
        }
    }

    internal fun commitExternalFill() {
        synchronized(fillLock) {
            require(externalFillActive) { "External fill has not started" }
            // Every unique frame must have a tensor; one gap rejects the whole commit and leaves
            // the fill active.
            val missingIndex = externalTensors.indexOfFirst { it == null }
            require(missingIndex < 0) { "Missing mouth tensor for frame $missingIndex" }

            // The completed array replaces the visible one in a single assignment, so readers
            // never see a partly filled set.
            mouthTensors = externalTensors
            externalTensors = emptyArray()
            externalFillActive = false
            initialized = true
        }
    }

    @Volatile
    private var externalFillActive = false

    internal fun abortExternalFill() {
        synchronized(fillLock) {
            // Restores no earlier tensors; initialized stays false until another fill is
            // committed.
            externalTensors = emptyArray()
            externalFillActive = false
        }
    }

    /**
     * Load face coordinates from JSON file.
     */
    private fun loadFaceCoordinates(context: Context): Result<Boolean> {
        return try {
            LipsyncLogger.d("Wav2LipInputBuffer", "Loading face coordinates from $faceCoordinatesFile")

            val jsonString = context.assets.open(faceCoordinatesFile).bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(jsonString)
            val coordinateCount = jsonArray.length()

            // A count mismatch only logs. Extra entries are ignored, and frames without an entry
            // keep null rects and scale factors.
            if (coordinateCount != uniqueFrameCount) {
                LipsyncLogger.w("Wav2LipInputBuffer", "Face coordinates count ($coordinateCount) doesn't match frame count ($uniqueFrameCount)")
            }

            faceRects = arrayOfNulls(uniqueFrameCount)
            scaleFactors = arrayOfNulls(uniqueFrameCount)

            for (i in 0 until minOf(coordinateCount, uniqueFrameCount)) {
                val coordArray = jsonArray.getJSONArray(i)
                // Entries with fewer than four values are skipped and leave that frame null.
                if (coordArray.length() >= 4) {
                    // Stored as [y1, y2, x1, x2] which is [top, bottom, left, right]
                    val top = coordArray.getInt(0)     // y1
                    val bottom = coordArray.getInt(1)  // y2
                    val left = coordArray.getInt(2)    // x1
                    val right = coordArray.getInt(3)   // x2

                    // Validate and create Rect with left < right and top < bottom
                    val validLeft = minOf(left, right)
                    val validTop = minOf(top, bottom)
                    val validRight = maxOf(left, right)
                    val validBottom = maxOf(top, bottom)

                    // Ensure positive dimensions (non-zero width and height)
                    if (validLeft < validRight && validTop < validBottom && validLeft >= 0 && validTop >= 0) {
                        faceRects[i] = Rect(validLeft, validTop, validRight, validBottom)

                        // WidthScale = 96/faceWidth, HeightScale = 96/faceHeight
                        val faceWidth = validRight - validLeft
                        val faceHeight = validBottom - validTop
                        // For a face 192 wide and 240 tall, this gives widthScale 0.5 and
                        // heightScale 0.4.
                        val widthScale = Wav2LipPreProcessor.TARGET_IMAGE_SIZE.toFloat() / faceWidth
                        val heightScale = Wav2LipPreProcessor.TARGET_IMAGE_SIZE.toFloat() / faceHeight
                        scaleFactors[i] = Pair(widthScale, heightScale)

                        if (i < 5) {
                            LipsyncLogger.d("Wav2LipInputBuffer", "Frame $i face coordinates: left=$validLeft, top=$validTop, right=$validRight, bottom=$validBottom, size=${validRight - validLeft}x${validBottom - validTop}")
                            LipsyncLogger.d("Wav2LipInputBuffer", "  Scale factors: scaleX=$widthScale, scaleY=$heightScale")
                            LipsyncLogger.d("Wav2LipInputBuffer", "  Raw coords: [y1=$top, y2=$bottom, x1=$left, x2=$right]")
                        }
                    } else {
                        LipsyncLogger.w("Wav2LipInputBuffer", "Invalid face coordinates for frame $i: raw=[y1=$top, y2=$bottom, x1=$left, x2=$right] -> calculated=($validLeft,$validTop,$validRight,$validBottom)")
                        faceRects[i] = null
                        scaleFactors[i] = null
                    }
                }
            }

            LipsyncLogger.i("Wav2LipInputBuffer", "Face coordinates and scale factors loaded successfully: $coordinateCount coordinates")
            Result.success(true)

        } catch (e: IOException) {
            LipsyncLogger.e("Wav2LipInputBuffer", "Error reading face coordinates file", e)
            Result.failure(e)
        } catch (e: Exception) {
            LipsyncLogger.e("Wav2LipInputBuffer", "Error parsing face coordinates JSON", e)
            Result.failure(e)
        }
    }

    /**
     * Calculate mouth coordinates from the face coordinates and scale factors.
     *
     * 1. Use raw face coordinates
     * 2. Use the per-frame scale factors
     * 3. Calculate mouth offsets (24 / scaleX, 48 / scaleY)
     * 4. Direct rectangle calculation with bounds validation
     */
    private fun calculateMouthCoordinates(): Result<Boolean> {
        return try {
            LipsyncLogger.d("Wav2LipInputBuffer", "Calculating mouth coordinates using Android methodology (matching iOS)")

            mouthRects = arrayOfNulls(uniqueFrameCount)

            // Get video dimensions from AvatarFrameBuffer
            val videoWidth = AvatarFrameBuffer.videoWidth
            val videoHeight = AvatarFrameBuffer.videoHeight

            for (i in 0 until uniqueFrameCount) {
                // Frames whose face coordinates were rejected keep a null mouth rect.
                val faceRect = faceRects[i] ?: continue
                val (scaleX, scaleY) = scaleFactors[i] ?: continue

                val left = faceRect.left
                val top = faceRect.top
                val right = faceRect.right
                val bottom = faceRect.bottom

                // Calculate mouth offset based on face dimensions and scale
                val mouthOffsetX = maxOf(0, floor(24.0 / scaleX).toInt())
                val mouthOffsetY = maxOf(0, floor(48.0 / scaleY).toInt())

                // Mouth region: inset horizontally, shifted down from the face top,
                // extending to the bottom of the face (chin)
                var mouthLeft = left + mouthOffsetX
                var mouthRight = right - mouthOffsetX
                var mouthTop = top + mouthOffsetY
                var mouthBottom = bottom  // Extend to bottom of face (chin)

                // Clamp to video bounds if available
                if (videoWidth > 0 && videoHeight > 0) {
                    // Left and top are kept inside the frame, and right and bottom are kept at
                    // least one pixel past them.
                    mouthLeft = maxOf(0, minOf(mouthLeft, videoWidth - 1))
                    mouthRight = maxOf(mouthLeft + 1, minOf(mouthRight, videoWidth))
                    mouthTop = maxOf(0, minOf(mouthTop, videoHeight - 1))
                    mouthBottom = maxOf(mouthTop + 1, minOf(mouthBottom, videoHeight))

                    // Validate rect has positive area after clamping
                    if (mouthLeft >= mouthRight || mouthTop >= mouthBottom) {
                        if (i < 3) LipsyncLogger.w("Wav2LipInputBuffer", "Frame $i: Invalid mouth rect after clamping")
                    } else {
                        mouthRects[i] = Rect(mouthLeft, mouthTop, mouthRight, mouthBottom)
                    }
                } else {
                    // If we don't have video dimensions yet, still use the rect but validate positive area
                    if (mouthLeft >= mouthRight || mouthTop >= mouthBottom) {
                        if (i < 3) LipsyncLogger.w("Wav2LipInputBuffer", "Frame $i: Invalid mouth rect (no clamp)")
                    } else {
                        mouthRects[i] = Rect(mouthLeft, mouthTop, mouthRight, mouthBottom)
                    }
                }

                // Debug for first few frames
                if (i < 3) {
                    mouthRects[i]?.let { rect ->
                        LipsyncLogger.d("Wav2LipInputBuffer", "Frame $i: Android mouth calc:")
                        LipsyncLogger.d("Wav2LipInputBuffer", "  Face: x1=$left, y1=$top, x2=$right, y2=$bottom")
                        LipsyncLogger.d("Wav2LipInputBuffer", "  Scale factors: ($scaleX, $scaleY)")
                        LipsyncLogger.d("Wav2LipInputBuffer", "  Offsets: mouthOffsetX=$mouthOffsetX, mouthOffsetY=$mouthOffsetY")
                        LipsyncLogger.d("Wav2LipInputBuffer", "  Mouth rect: $rect")
                    }
                }
            }

            Result.success(true)

        } catch (e: Exception) {
            LipsyncLogger.e("Wav2LipInputBuffer", "Error calculating mouth coordinates", e)
            Result.failure(e)
        }
    }

    /**
     * Gets the mouth coordinates for a monotonic mouth-input counter.
     *
     * @param index Monotonic mouth-input counter.
     */
    fun getMouthCoordinates(index: Int): Rect? {
        if (!initialized || index !in 0 until frameCount) return null
        val mappedIndex = mapCounterToFrameIndex(index, uniqueFrameCount)
        return mouthRects[mappedIndex]
    }

    /**
     * Indexed directly by unique frame and without the initialized check, so it works while a
     * tensor fill is in progress.
     */
    internal fun getMouthCoordinatesForUniqueFrame(index: Int): Rect? {
        if (index !in 0 until uniqueFrameCount) return null
        return mouthRects[index]
    }

    /**
     * Gets the face coordinates for a monotonic mouth-input counter.
     *
     * @param index Monotonic mouth-input counter.
     */
    fun getFaceCoordinates(index: Int): Rect? {
        if (!initialized || index !in 0 until frameCount) return null
        val mappedIndex = mapCounterToFrameIndex(index, uniqueFrameCount)
        return faceRects[mappedIndex]
    }

    /**
     * Gets the scale factors for a monotonic mouth-input counter.
     * Scale factors relate the 96x96 Wav2Lip space to the face size in video coordinates.
     *
     * @param index Monotonic mouth-input counter.
     * @return Pair of (widthScale, heightScale) or null if not available
     */
    fun getScaleFactors(index: Int): Pair<Float, Float>? {
        if (!initialized || index !in 0 until frameCount) return null
        val mappedIndex = mapCounterToFrameIndex(index, uniqueFrameCount)
        return scaleFactors[mappedIndex]
    }

    /**
     * Gets the scale factors for current playback time.
     * Convenience method that converts time to monotonic mouth-input counter.
     *
     * @param currentTimeMs Current playback time in milliseconds
     * @param loopDurationMs Loop duration in milliseconds
     * @return Pair of (widthScale, heightScale) or null if not available
     */
    fun getScaleFactorsForTime(currentTimeMs: Long, loopDurationMs: Long): Pair<Float, Float>? {
        // Guard for an empty frame count. The counter comes from AvatarFrameBuffer and is still
        // bounds-checked in getScaleFactors.
        if (!initialized || frameCount == 0) return null
        val index = AvatarFrameBuffer.getFrameIndexForTime(currentTimeMs, loopDurationMs)
        return getScaleFactors(index)
    }

    /**
     * Releases all buffers and clears the Wav2Lip input buffer.
     */
    fun release() {
        try {
            // Does nothing when not initialized, so arrays from an active or aborted fill are left
            // as they are.
            if (initialized) {
                mouthTensors = emptyArray()
                externalTensors = emptyArray()
                mouthRects = emptyArray()
                faceRects = emptyArray()
                scaleFactors = emptyArray()
                frameCount = 0
                externalFillActive = false
                initialized = false

                LipsyncLogger.i("Wav2LipInputBuffer", "Wav2Lip Input Buffer resources released")
            }
        } catch (e: Exception) {
            LipsyncLogger.e("Wav2LipInputBuffer", "Error during release", e)
        }
    }
}
