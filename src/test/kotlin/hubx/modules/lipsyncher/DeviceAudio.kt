package hubx.modules.lipsyncher

import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The device's audio under Robolectric: the media player gives the WAV's duration, and the
 * microphone plays the WAV's samples (taken as 24 kHz mono PCM16) in real time, then silence.
 */
object DeviceAudio {
    fun install(wav: File) {
        val pcm = wav.readBytes().let { it.copyOfRange(44.coerceAtMost(it.size), it.size) }
        val durationMs = pcm.size * 1000 / (AudioRecorderPCM.SAMPLE_RATE * 2)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        ShadowAudioRecord.setSourceProvider {
            var position = 0
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    Thread.sleep(size * 1000L / (AudioRecorderPCM.SAMPLE_RATE * 2))
                    val n = minOf(size, pcm.size - position).coerceAtLeast(0)
                    System.arraycopy(pcm, position, buffer, offset, n)
                    buffer.fill(0, offset + n, offset + size)
                    position += n
                    return size
                }
            }
        }
    }
}
