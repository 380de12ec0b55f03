/*
 * Exposes a lip-sync engine to JavaScript as the Expo module HubxLipsyncher, along with a native
 * view. Each async call launches a coroutine on the main dispatcher and awaits a Result from the
 * engine. It unwraps that Result with getOrThrow, then resolves or rejects the JS promise with an
 * error code specific to the call. The engine callbacks are installed by initialize and forwarded
 * as events, and cleanup clears them again, so events reach JS only between those two calls. A PCM
 * recorder is created on first use and kept in a field between startPCMRecording and
 * stopPCMRecording, and stopping hands the recorded file straight to the engine as a single final
 * chunk.
 */
package hubx.modules.lipsyncher

import android.util.Log
import com.dorlania.lipsyncher.util.PipelineBenchmark
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import hubx.modules.lipsyncher.LipSyncAPI.LipSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The engine reference is read once from LipSyncAPI.shared when the module is constructed, while
 * the recorder field belongs to this instance alone.
 */
class HubxLipsyncherModule : Module() {
    internal val lipSyncAPI = LipSyncAPI.shared
    /**
     * Every async function launches here, so its body starts on the main thread, and two calls can
     * interleave only at suspension points.
     */
    private val moduleScope = CoroutineScope(Dispatchers.Main)

    // Created by getAudioRecorder on the first startPCMRecording
    private var audioRecorderPCM: AudioRecorderPCM? = null

    companion object {
        private const val TAG = "HubxLipsyncherModule"
    }

    /**
     * Creates the recorder the first time it is needed and reuses it after that. A missing React
     * context throws here, and startPCMRecording turns that into a START_PCM_ERROR rejection.
     * Callers run on the main dispatcher, so the null check and the assignment are not interleaved
     * between calls.
     */
    private fun getAudioRecorder(): AudioRecorderPCM {
        if (audioRecorderPCM == null) {
            val context = appContext.reactContext
                ?: throw Exception("React context not available")
            audioRecorderPCM = AudioRecorderPCM(context)
        }
        // The !! cannot fail at this point, because the branch above either assigned the field or
        // threw.
        return audioRecorderPCM!!
    }

    /**
     * Maps each state to the camelCase type string that JS sees and adds the enum name. For
     * example, AUDIO_LOADED gives type audioLoaded and state AUDIO_LOADED. The when has no else
     * branch, so a new enum constant stops compilation until a mapping is added here.
     */
    private fun serializeState(state: LipSyncState): Map<String, String> {
        val type = when (state) {
            LipSyncState.IDLE -> "idle"
            LipSyncState.INITIALIZING -> "initializing"
            LipSyncState.BENCHMARKING -> "benchmarking"
            LipSyncState.READY -> "ready"
            LipSyncState.AUDIO_LOADED -> "audioLoaded"
            LipSyncState.PLAYING -> "playing"
            LipSyncState.PAUSED -> "paused"
            LipSyncState.ERROR -> "error"
        }
        return mapOf("type" to type, "state" to state.name)
    }

    /**
     * Replaces all five engine callbacks with ones that send JS events. Calling this again
     * overwrites the previous callbacks, so repeated initialize calls do not stack listeners.
     */
    internal fun setupLipSyncCallbacks() {
        lipSyncAPI.onStateChanged = { state ->
            sendEvent("onStateChanged", serializeState(state))
        }

        lipSyncAPI.onError = { error ->
            sendEvent("onError", mapOf("error" to error))
        }

        lipSyncAPI.onFpsChanged = { fps ->
            sendEvent("onFpsChanged", mapOf("fps" to fps))
        }

        // The event carries a fresh getPerformanceInfo snapshot alongside the message, so JS
        // receives metrics without making a separate call.
        lipSyncAPI.onInfoUpdate = { info ->
            sendEvent("onInfoUpdate", mapOf(
                "info" to lipSyncAPI.getPerformanceInfo(),
                "message" to info
            ))
        }

        lipSyncAPI.onQueueFillRatioChanged = { ratio ->
            sendEvent("onQueueFillRatioChanged", mapOf("ratio" to ratio))
        }
    }

    override fun definition() = ModuleDefinition {
        Name("HubxLipsyncher")

        // Every name passed to sendEvent must appear in this list. In this module,
        // onClosedCaptionUpdate is sent only from stopPCMRecording.
        Events("onStateChanged", "onError", "onFpsChanged", "onInfoUpdate", "onQueueFillRatioChanged", "onClosedCaptionUpdate")

        // Runs synchronously. On any exception it reports idle instead of throwing, so JS always
        // receives a state map.
        Function("getState") {
            try {
                val state = lipSyncAPI.getStateValue()
                Log.d(TAG, "Current state: $state")
                serializeState(state)
            } catch (e: Exception) {
                Log.e(TAG, "Error getting current state", e)
                mapOf("type" to "idle", "state" to "IDLE")
            }
        }

        // =============================================================================
        // INITIALIZATION
        // =============================================================================
        AsyncFunction("initialize") { overridePreferredModel: Boolean,
                                      numWarmupInferences: Int,
                                      idleVideoPath: String?,
                                      promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Initializing LipSyncAPI...")
                    // The callbacks are installed before the engine initializes, so state changes
                    // raised during initialize already have a listener.
                    setupLipSyncCallbacks()
                    val context = appContext.reactContext
                        ?: throw Exception("React context not available")
                    // The avatar is the base name of idleVideoPath; blank or null gives the default.
                    val avatarName = idleVideoPath?.substringAfterLast('/')?.substringBeforeLast('.')?.trim()
                        ?.takeIf { it.isNotEmpty() } ?: LipSyncAPI.DEFAULT_AVATAR_NAME
                    // As a worked example of the avatar name above, "/a/b/idle_loop.mp4" gives
                    // "idle_loop", while a path ending in "/" or a blank name gives
                    // DEFAULT_AVATAR_NAME. The warm-up count is stored in a static setting on
                    // PipelineBenchmark before initialize runs, and it is never reset afterwards.
                    PipelineBenchmark.benchmarkWarmupRunCount = numWarmupInferences
                    // getOrThrow turns a failed Result into an exception, which the catch below
                    // rejects with INIT_ERROR. Every other async function here follows the same
                    // pattern.
                    lipSyncAPI.initialize(context, overridePreferredModel, avatarName = avatarName).getOrThrow()

                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Initialize failed", e)
                    promise.reject("INIT_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // AUDIO LOADING
        // =============================================================================
        AsyncFunction("loadAudio") { audioPath: String, promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Loading audio from: $audioPath")
                    // The promise is passed into loadAudioAndResolve, which settles it. This catch
                    // handles only exceptions that escape that call.
                    loadAudioAndResolve(this@HubxLipsyncherModule, audioPath, promise)
                } catch (e: Exception) {
                    Log.e(TAG, "Load audio failed", e)
                    promise.reject("LOAD_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // PLAYBACK CONTROL
        // =============================================================================
        AsyncFunction("play") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Play called")
                    // The engine decides whether play is allowed in the current state, and a
                    // refusal comes back as a failed Result that becomes PLAY_ERROR.
                    lipSyncAPI.play().getOrThrow()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Play failed", e)
                    promise.reject("PLAY_ERROR", e.message, e)
                }
            }
        }

        AsyncFunction("pause") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Pause called")
                    // Follows the same pattern as play, but rejects with PAUSE_ERROR.
                    lipSyncAPI.pause().getOrThrow()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Pause failed", e)
                    promise.reject("PAUSE_ERROR", e.message, e)
                }
            }
        }

        AsyncFunction("stop") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Stop called")
                    // Follows the same pattern as play, but rejects with STOP_ERROR.
                    lipSyncAPI.stop().getOrThrow()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Stop failed", e)
                    promise.reject("STOP_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // STREAMING TTS
        // =============================================================================
        AsyncFunction("initializeStreaming") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Initializing streaming...")
                    lipSyncAPI.initializeStreaming().getOrThrow()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Streaming init failed", e)
                    promise.reject("STREAMING_INIT_ERROR", e.message, e)
                }
            }
        }

        AsyncFunction("initializeStreamingConfigured") {
            targetFps: Int,
            bufferMin: Int,
            bufferMax: Int,
            prebufferChunks: Int,
            promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Initializing streaming with config: fps=$targetFps, min=$bufferMin, max=$bufferMax, prebuffer=$prebufferChunks")
                    // The JS names map onto differently named engine parameters: bufferMin becomes
                    // bufferTarget and bufferMax becomes bufferHardSwitch. The values are passed
                    // through without any range check in this module.
                    lipSyncAPI.initializeStreamingConfigured(
                        minimumTargetFps = targetFps,
                        bufferTarget = bufferMin,
                        bufferHardSwitch = bufferMax,
                        prebufferChunk = prebufferChunks
                    ).getOrThrow()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Streaming config failed", e)
                    promise.reject("CONFIG_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // IDLE CONTROL
        // =============================================================================
        Function("idleStop") {
            // This is a Function, not an AsyncFunction, so it runs on the calling thread. Errors
            // are logged and swallowed, so JS gets no failure signal.
            try {
                Log.d(TAG, "Stopping idle animation...")
                lipSyncAPI.idleStop()
            } catch (e: Exception) {
                Log.e(TAG, "Exception during idle stop", e)
            }
        }

        Function("idleResume") {
            try {
                Log.d(TAG, "Resuming idle animation...")
                // Mirrors idleStop, and a failure is likewise invisible to JS.
                lipSyncAPI.idleResume()
            } catch (e: Exception) {
                Log.e(TAG, "Exception during idle resume", e)
            }
        }

        // =============================================================================
        // CHUNK FEEDING
        // =============================================================================
        AsyncFunction("feedChunk") { audioPath: String,
                                     expectsMoreChunks: Boolean,
                                     promise: Promise ->
            moduleScope.launch {
                // The module-level feedChunk receives the promise and settles it. This catch
                // rejects with FEED_ERROR only for exceptions thrown while reading the file or
                // handing it over.
                try {
                    Log.d(TAG, "Feeding chunk: $audioPath (more=$expectsMoreChunks)")
                    // The file is read like a recording; the last chunk is the one with no more to come.
                    feedChunk(readChunkFileAsBase64PCM16(audioPath), promise, !expectsMoreChunks)
                } catch (e: Exception) {
                    Log.e(TAG, "Feed chunk failed", e)
                    promise.reject("FEED_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // PERFORMANCE INFO
        // =============================================================================
        Function("getPerformanceInfo") {
            try {
                val info = lipSyncAPI.getPerformanceInfo()
                Log.d(TAG, "Performance info retrieved: $info")
                info
            } catch (e: Exception) {
                Log.e(TAG, "Error getting performance info", e)
                // When reading the metrics fails, this returns a map of five metrics set to zero,
                // so JS still gets an object it can read.
                mapOf(
                    "meanFps" to 0.0f,
                    "bufferFillRatio" to 0.0f,
                    "bufferSizeMin" to 0,
                    "bufferSize" to 0,
                    "bufferSizeMax" to 0
                )
            }
        }

        // =============================================================================
        // CLEANUP
        // =============================================================================
        AsyncFunction("cleanup") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "Cleaning up...")

                    // The callbacks are cleared first, so no events are sent while the engine
                    // tears down. A later initialize installs them again.
                    lipSyncAPI.onStateChanged = null
                    lipSyncAPI.onError = null
                    lipSyncAPI.onFpsChanged = null
                    lipSyncAPI.onInfoUpdate = null
                    lipSyncAPI.onQueueFillRatioChanged = null

                    // Clean up lipsync database for this session
                    if (lipSyncAPI.hasActiveSession) {
                        // The session UUID is read and its database rows are removed before
                        // lipSyncAPI.cleanup runs. A null UUID skips this step without raising an
                        // error.
                        val sessionUUID = lipSyncAPI.getSessionUUID()
                        sessionUUID?.let {
                            hubx.modules.lipsyncher.db.LipsyncherDBHelper.cleanupSession(it)
                            Log.d(TAG, "🧹 Cleaned up session data for $it")
                        }
                    }

                    // If this fails, the callbacks have already been cleared, so events stay off
                    // even though the promise is rejected.
                    lipSyncAPI.cleanup().getOrThrow()

                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Cleanup failed", e)
                    promise.reject("CLEANUP_ERROR", e.message, e)
                }
            }
        }

        // =============================================================================
        // PCM RECORDING
        // =============================================================================
        AsyncFunction("startPCMRecording") { promise: Promise ->
            moduleScope.launch {
                try {
                    // An exception from getAudioRecorder and a false return from startRecording
                    // both reject with START_PCM_ERROR. Only the exception case passes a cause.
                    val recorder = getAudioRecorder()
                    val success = recorder.startRecording()
                    if (success) {
                        promise.resolve(null)
                    } else {
                        promise.reject("START_PCM_ERROR", "Failed to start recording", null)
                    }
                } catch (e: Exception) {
                    promise.reject("START_PCM_ERROR", e.message, e)
                }
            }
        }

        // Stop recording and feed to LipSync API
        AsyncFunction("stopPCMRecording") { promise: Promise ->
            moduleScope.launch {
                try {
                    Log.d(TAG, "🎤 Stop PCM recording called (async function)")

                    // A null field means startPCMRecording has never created a recorder in this
                    // module instance.
                    if (audioRecorderPCM == null) {
                        Log.e(TAG, "❌ No audio recorder instance found")
                        promise.reject("STOP_PCM_ERROR", "No recording in progress", null)
                        return@launch
                    }

                    // The field is assigned only by getAudioRecorder and is never reset, so one
                    // recorder is reused for every later recording.
                    val recorder = audioRecorderPCM!!
                    val result = recorder.stopRecording()

                    if (result != null) {
                        Log.d(TAG, "✅ PCM recording complete: ${result.audioPath} (${result.duration}s)")

                        // feedChunk auto-detects format via extension (.m4a -> AAC, else Int16 PCM)
                        Log.d(TAG, "🎵 Auto-feeding recorded audio to LipSync: ${result.audioPath}")

                        // Set up callback to know when response generation is complete
                        val onRespondComplete: (() -> Unit) = {
                            Log.d(TAG, "🎤 ✅ Response generation complete - emitting to React Native")
                            sendEvent("onClosedCaptionUpdate", mapOf("generationState" to "complete"))
                        }

                        // The whole recording is fed as one final chunk. The promise resolves once
                        // this Result succeeds, without waiting for onRespondComplete, which sends
                        // its own onClosedCaptionUpdate event whenever the engine calls it.
                        lipSyncAPI.feedChunk(
                            filePath = result.audioPath,
                            expectsMoreChunks = false,
                            onRespondComplete = onRespondComplete
                        ).getOrThrow()

                        Log.d(TAG, "🎤 [${System.currentTimeMillis()}] ✅ Audio fed to LipSync API successfully (croutons will update once caption is saved)")
                        promise.resolve(null)
                    } else {
                        Log.e(TAG, "❌ Recording result is null")
                        promise.reject("STOP_PCM_ERROR", "Recording failed", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to stop/feed PCM recording: ${e.message}", e)
                    // Unlike the other rejections, this message carries a prefix, for example
                    // "Recording failed: " followed by the cause message.
                    promise.reject("STOP_PCM_ERROR", "Recording failed: ${e.message}", e)
                }
            }
        }

        Function("cancelPCMRecording") {
            try {
                Log.d(TAG, "Cancelling PCM recording...")
                // Does nothing if no recorder was ever created. Errors are logged and not reported
                // to JS.
                audioRecorderPCM?.cancelRecording()
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling PCM recording", e)
            }
        }

        Function("isPCMRecording") {
            // Reports false until the first startPCMRecording creates a recorder.
            audioRecorderPCM?.isRecording() ?: false
        }

        // Registers the native view class with a single onLoad event, and its rendering lives in
        // HubxLipsyncherView.
        View(HubxLipsyncherView::class) {
            Events("onLoad")
        }
    }
}
