/*
 * Models lip sync as four singleton states, each deciding which moves it allows and what frame to
 * hand back for display. The allowed moves are Inactive to Preparing to Active to Completed;
 * Preparing and Active can drop back to Inactive, and Completed can go to Inactive or start
 * Preparing again. canTransitionTo only answers whether a move is allowed, so callers hold the
 * current state and switch it themselves. Only Active uses the model output, face rectangle and
 * scale factors, merging them through a lazily created post-processor. The other states return the
 * original frame with the second FrameResult argument false.
 */
package com.dorlania.lipsyncher.sync

import android.graphics.Bitmap
import android.graphics.Rect
import com.dorlania.lipsyncher.process.Wav2LipPostProcessor
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * FSM for managing lip sync state transitions
 */
sealed class LipSyncState {

    abstract val stateName: String

    /**
     * Checks use `is`, and no state lists itself, so a self-move such as Active to Active is
     * always rejected.
     */
    abstract fun canTransitionTo(newState: LipSyncState): Boolean

    /**
     * Process frame according to current state
     */
    abstract fun processFrame(
        originalFrame: Bitmap?,
        modelOutput: Bitmap? = null,
        faceCoordinates: Rect? = null,
        scaleFactors: Pair<Float, Float>? = null
    ): FrameResult

    /**
     * INACTIVE - Lip sync not active, pass through original frames
     */
    data object Inactive : LipSyncState() {
        override val stateName = "INACTIVE"

        override fun canTransitionTo(newState: LipSyncState): Boolean {
            // Going straight from Inactive to Active is rejected; Preparing must come first.
            return newState is Preparing
        }

        override fun processFrame(
            originalFrame: Bitmap?,
            modelOutput: Bitmap?,
            faceCoordinates: Rect?,
            scaleFactors: Pair<Float, Float>?
        ): FrameResult {
            LipsyncLogger.v("LipSyncState", "Processing frame in INACTIVE state - showing original")
            // The original frame is passed through unchanged, including when it is null.
            return FrameResult(originalFrame, false, "Lip sync inactive")
        }
    }

    /**
     * PREPARING - Initializing lip sync resources
     */
    data object Preparing : LipSyncState() {
        override val stateName = "PREPARING"

        override fun canTransitionTo(newState: LipSyncState): Boolean {
            return newState is Active || newState is Inactive
        }

        override fun processFrame(
            originalFrame: Bitmap?,
            modelOutput: Bitmap?,
            faceCoordinates: Rect?,
            scaleFactors: Pair<Float, Float>?
        ): FrameResult {
            LipsyncLogger.v("LipSyncState", "Processing frame in PREPARING state - showing original while preparing")
            return FrameResult(originalFrame, false, "Preparing lip sync...")
        }
    }

    /**
     * ACTIVE - Processing frames with lip sync
     */
    data object Active : LipSyncState() {
        override val stateName = "ACTIVE"

        /**
         * Active is a single shared object, so this one post-processor is created on the first
         * composite and reused by every caller; Kotlin's default lazy initialisation is
         * synchronized.
         */
        private val postProcessor by lazy { Wav2LipPostProcessor() }

        override fun canTransitionTo(newState: LipSyncState): Boolean {
            return newState is Completed || newState is Inactive
        }

        override fun processFrame(
            originalFrame: Bitmap?,
            modelOutput: Bitmap?,
            faceCoordinates: Rect?,
            scaleFactors: Pair<Float, Float>?
        ): FrameResult {
            // All four inputs must be non-null to composite; if any one is missing, the else
            // branch returns the original frame.
            return if (originalFrame != null && modelOutput != null &&
                faceCoordinates != null && scaleFactors != null) {

                LipsyncLogger.v("LipSyncState", "Processing frame in ACTIVE state - creating composite")

                try {
                    val compositeFrame = postProcessor.createCompositeBitmap(
                        originalFrame = originalFrame,
                        modelOutput = modelOutput,
                        faceCoordinates = faceCoordinates,
                        scaleFactors = scaleFactors
                    )
                    FrameResult(compositeFrame, true, "Lip sync active")
                } catch (e: Exception) {
                    // Even on a composite failure the flag stays true, so callers still see lip
                    // sync as active while the unmodified frame is shown.
                    LipsyncLogger.e("LipSyncState", "Error creating composite in ACTIVE state", e)
                    // Fallback to original frame on composite error
                    FrameResult(originalFrame, true, "Lip sync active (composite error)")
                }
            } else {
                LipsyncLogger.w("LipSyncState", "Missing data for ACTIVE state, falling back to original")
                // Logs which inputs were present, for example "Model: false" when only the model
                // output is missing.
                LipsyncLogger.w("LipSyncState", "Data status - Original: ${originalFrame != null}, " +
                        "Model: ${modelOutput != null}, Coords: ${faceCoordinates != null}, " +
                        "Scale: ${scaleFactors != null}")
                // The frame returned here is null when originalFrame was the missing input.
                FrameResult(originalFrame, true, "Lip sync active (missing data)")
            }
        }
    }

    /**
     * COMPLETED - Lip sync completed
     */
    data object Completed : LipSyncState() {
        override val stateName = "COMPLETED"

        override fun canTransitionTo(newState: LipSyncState): Boolean {
            // Completed may go straight back to Preparing to start another run, without passing
            // through Inactive.
            return newState is Inactive || newState is Preparing
        }

        override fun processFrame(
            originalFrame: Bitmap?,
            modelOutput: Bitmap?,
            faceCoordinates: Rect?,
            scaleFactors: Pair<Float, Float>?
        ): FrameResult {
            LipsyncLogger.v("LipSyncState", "Processing frame in COMPLETED state - showing original after completion")
            return FrameResult(originalFrame, false, "Lip sync completed")
        }
    }
}
