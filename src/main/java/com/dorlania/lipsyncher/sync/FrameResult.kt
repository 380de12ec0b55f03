/*
 * Holds a frame to show, which may be null, plus lip sync status and state text.
 */
package com.dorlania.lipsyncher.sync

import android.graphics.Bitmap

data class FrameResult(
    val displayFrame: Bitmap?,
    val isLipSyncActive: Boolean,
    val stateInfo: String
)
