package com.dorlania.lipsyncher.preload

import android.content.Context
import android.content.res.ApkAssets
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The device's part for the avatar tests: a placeholder avatar "ava" (16x8 video of solid-colour
 * frames, its mouth video, face json, model file) as uncompressed assets, and the decoder played
 * by Robolectric's media shadows, whose codec passes raw NV12 frames through.
 */
object AvatarTestAssets {
    const val WIDTH = 16
    const val HEIGHT = 8
    private const val FRAME_BYTES = WIDTH * HEIGHT * 3 / 2
    private const val CODEC = "test.avc.decoder"

    /** Y, U, V of each avatar frame and each mouth frame. */
    val avatarYuv = listOf(intArrayOf(81, 90, 240), intArrayOf(145, 54, 34), intArrayOf(41, 240, 110))
    val mouthYuv = listOf(intArrayOf(120, 160, 100), intArrayOf(90, 100, 160), intArrayOf(200, 128, 128))

    /** Frames 0 and 1 have face [top, bottom, left, right] = [1, 5, 2, 9]; frame 2's is empty. */
    const val FACE_JSON = "[[1,5,2,9],[1,5,2,9],[5,5,2,9]]"
    /** A face in every frame, so every frame has a mouth (the benchmark needs one in each). */
    const val FULL_FACE_JSON = "[[1,5,2,9],[1,5,2,9],[1,5,2,9]]"

    /** Makes [files] readable as app assets, from an extra APK whose entries are stored uncompressed. */
    fun installAssets(context: Context, files: Map<String, ByteArray>) {
        val zip = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, data) in files) {
                out.putNextEntry(ZipEntry("assets/$name").apply {
                    method = ZipEntry.STORED
                    size = data.size.toLong()
                    crc = CRC32().apply { update(data) }.value
                })
                out.write(data)
                out.closeEntry()
            }
        }
        val assets = context.assets
        assets.setApkAssets(assets.apkAssets + ApkAssets.loadFromPath(zip.path), true)
    }

    /**
     * Installs the assets (all but those in [skip]) and registers the decoder; the avatar track
     * holds [avatarFrames] frames while its metadata says 3. [extra] adds further assets.
     */
    fun install(context: Context, avatarFrames: Int = 3, skip: Set<String> = emptySet(), extra: Map<String, ByteArray> = emptyMap()) {
        val files = linkedMapOf(
            "ava.mp4" to byteArrayOf(1, 2, 3, 4),
            "ava_mouth.mp4" to byteArrayOf(5, 6, 7, 8),
            "ava.json" to FACE_JSON.toByteArray(),
            "models/ava.tflite" to byteArrayOf(9, 9, 9, 9),
        ).plus(extra).filterKeys { it !in skip }
        installAssets(context, files)

        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        val codec = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
            }
        }
        for (key in listOf("video/avc", CODEC)) {
            ShadowMediaCodec.addDecoder(key, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, codec))
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(CODEC).setIsEncoder(false).setCapabilities(capabilities).build(),
        )
        if ("ava.mp4" in files) addVideo(context, "ava.mp4", avatarYuv.take(avatarFrames), metadataFrames = 3)
        if ("ava_mouth.mp4" in files) addVideo(context, "ava_mouth.mp4", mouthYuv, metadataFrames = 3)
    }

    private fun addVideo(context: Context, name: String, frames: List<IntArray>, metadataFrames: Int) {
        val samples = frames.fold(ByteArray(0)) { all, (y, u, v) ->
            all + ByteArray(FRAME_BYTES) { i ->
                (if (i < WIDTH * HEIGHT) y else if ((i - WIDTH * HEIGHT) % 2 == 0) u else v).toByte()
            }
        }
        context.assets.openFd(name).use { afd ->
            val byRange = DataSource.toDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            for (source in listOf(byRange, DataSource.toDataSource(afd))) {
                ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT), samples)
            }
            ShadowMediaMetadataRetriever.addMetadata(byRange, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "$metadataFrames")
            ShadowMediaMetadataRetriever.addMetadata(byRange, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$WIDTH")
            ShadowMediaMetadataRetriever.addMetadata(byRange, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$HEIGHT")
        }
    }

    /** BT.601 limited-range YUV to RGB, as the device's JPEG encoder reads NV21. */
    fun rgb(y: Int, u: Int, v: Int): Int {
        val c = (y - 16).coerceAtLeast(0) * 298
        val red = ((c + 409 * (v - 128) + 128) shr 8).coerceIn(0, 255)
        val green = ((c - 100 * (u - 128) - 208 * (v - 128) + 128) shr 8).coerceIn(0, 255)
        val blue = ((c + 516 * (u - 128) + 128) shr 8).coerceIn(0, 255)
        return Color.rgb(red, green, blue)
    }

    /** True when every channel of [actual] is within [tolerance] of [expected]. */
    fun near(expected: Int, actual: Int, tolerance: Int = 4): Boolean =
        listOf(16, 8, 0).all { shift -> Math.abs((expected shr shift and 0xFF) - (actual shr shift and 0xFF)) <= tolerance }
}

/** The device's JPEG encoder, which Robolectric leaves unimplemented: NV21 to RGB to JPEG. */
@Implements(YuvImage::class)
class JpegYuvImageShadow {
    @RealObject
    lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val (w, h, data) = Triple(image.width, image.height, image.yuvData)
        val colors = IntArray(w * h) { i ->
            val uv = w * h + (i / w / 2) * w + (i % w and -2)
            AvatarTestAssets.rgb(data[i].toInt() and 0xFF, data[uv + 1].toInt() and 0xFF, data[uv].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
