package com.dorlania.lipsyncher.process

import android.graphics.Bitmap

/**
 * What Wav2LipPreProcessor.process builds from one face bitmap: the 96x96 face, its masked copy,
 * the two stacked, and the model input tensor.
 */
data class ProcessedImage(
    val resizedOriginal: Bitmap,
    val maskedBitmap: Bitmap,
    val stackedBitmap: Bitmap,
    val inputTensor: FloatArray,
)
