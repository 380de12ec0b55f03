package hubx.modules.lipsyncher

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dorlania.lipsyncher.util.LipsyncLogger
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Records the microphone as 16-bit mono PCM at the streaming rate into a file in the cache dir.
 * The module feeds the finished file to lip-sync as the final streaming chunk.
 */
class AudioRecorderPCM(private val context: Context) {

    /** The recorded file and its length in seconds. */
    data class RecordingResult(val audioPath: String, val duration: Double)

    companion object {
        private const val TAG = "AudioRecorderPCM"
        const val SAMPLE_RATE = 24000
    }

    private var audioRecord: AudioRecord? = null
    private var readerThread: Thread? = null
    private var outputFile: File? = null
    @Volatile private var recording = false
    @Volatile private var bytesRecorded = 0L

    fun isRecording(): Boolean = recording

    /** Starts recording; false when already recording or the microphone can't be opened. */
    fun startRecording(): Boolean {
        if (recording) return false
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBufferSize <= 0) return false
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            LipsyncLogger.e(TAG, "AudioRecord failed to initialize")
            record.release()
            return false
        }
        val file = File(context.cacheDir, "pcm_recording_${System.currentTimeMillis()}.pcm")
        record.startRecording()
        audioRecord = record
        outputFile = file
        bytesRecorded = 0
        recording = true
        readerThread = thread(name = "pcm-recorder") {
            FileOutputStream(file).use { out ->
                val buffer = ByteArray(minBufferSize)
                while (recording) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    bytesRecorded += read
                }
            }
        }
        LipsyncLogger.i(TAG, "🎤 Recording to ${file.absolutePath}")
        return true
    }

    /** Stops recording and gives the file, or null when nothing was recorded. */
    fun stopRecording(): RecordingResult? {
        val file = finish() ?: return null
        if (bytesRecorded == 0L) {
            file.delete()
            return null
        }
        return RecordingResult(file.absolutePath, bytesRecorded / (SAMPLE_RATE * 2.0))
    }

    /** Stops recording and deletes the file. */
    fun cancelRecording() {
        finish()?.delete()
    }

    private fun finish(): File? {
        if (!recording) return null
        recording = false
        readerThread?.join()
        audioRecord?.apply { stop(); release() }
        audioRecord = null
        readerThread = null
        return outputFile.also { outputFile = null }
    }
}
