package hubx.modules.lipsyncher

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import com.dorlania.lipsyncher.preload.AvatarTestAssets
import com.dorlania.lipsyncher.preload.JpegYuvImageShadow
import com.selnodex.internal.crossplatform.ui.PaywallView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The example: does the Expo host's part under Robolectric. It creates the module and its view as
 * Expo would, calls every module function by name with JS arguments, and prints each promise's
 * outcome, each event and pixel samples of the view's ImageView. The avatar is the placeholder of
 * AvatarTestAssets (solid-colour frames, face json, placeholder model); the WAV to load and the
 * folder of PCM chunk files come from the command line. Then it places the paywall control in an
 * activity's layout as an app does, resizes it and prints its size and the hosted SDK view's:
 *
 *   mvn -B -Pexample test -Dexample.audio=example/audio/speech.wav -Dexample.chunks=example/audio/chunks
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImageShadow::class])
class LipSyncExample {
    private lateinit var host: ExpoHost
    private lateinit var view: HubxLipsyncherView

    @Test
    fun run() {
        val audio = File(System.getProperty("example.audio") ?: "example/audio/speech.wav").absoluteFile
        val chunks = File(System.getProperty("example.chunks") ?: "example/audio/chunks").absoluteFile
            .listFiles()!!.filter { it.isFile }.sortedBy { it.name }
        val app = RuntimeEnvironment.getApplication()
        AvatarTestAssets.install(app, extra = mapOf("ava.json" to AvatarTestAssets.FULL_FACE_JSON.toByteArray()))
        DeviceAudio.install(audio)
        host = ExpoHost(app) { name, body -> println("  event $name $body") }

        // The view Expo creates for <HubxLipsyncherView />, laid out at 96x96.
        view = host.createView()
        view.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 96, 96)

        call("getState")
        // JS numbers arrive as Double.
        callAsync("initialize", false, 2.0, "ava")
        call("getState")
        pixels("idle")

        callAsync("loadAudio", "missing.wav")
        callAsync("loadAudio", "file://${audio.path}")
        callAsync("play")
        host.runUntil(300) { false }
        pixels("playing")
        host.runUntil(30_000) { host.lastState() == "READY" }
        pixels("after playback")
        callAsync("play")
        host.runUntil(300) { false }
        callAsync("pause")
        pixels("paused")
        callAsync("play")
        host.runUntil(30_000) { host.lastState() == "READY" }
        callAsync("play")
        callAsync("stop")

        callAsync("feedChunk", chunks.first().path, true)
        callAsync("initializeStreamingConfigured", 25.0, 3.0, 10.0, 2.0)
        chunks.forEachIndexed { i, chunk -> callAsync("feedChunk", chunk.path, i < chunks.size - 1) }
        host.runUntil(300) { false }
        pixels("streaming")
        host.runUntil(30_000) { host.lastState() == "READY" }

        callAsync("initializeStreaming")
        callAsync("stopPCMRecording")
        callAsync("startPCMRecording")
        call("isPCMRecording")
        host.runUntil(500) { false }
        callAsync("stopPCMRecording")
        host.runUntil(30_000) { host.lastState() == "READY" }
        call("isPCMRecording")
        callAsync("startPCMRecording")
        call("cancelPCMRecording")
        call("isPCMRecording")

        call("idleStop")
        call("idleResume")
        host.runUntil(200) { false }
        pixels("idle again")
        call("getPerformanceInfo")
        callAsync("cleanup")
        call("getState")

        // The paywall control, as an app uses it: placed in an activity's layout at a size, then resized.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val paywall = PaywallView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(paywall, FrameLayout.LayoutParams(300, 200)) })
        paywallSizes("placed at 300x200", paywall)
        paywall.layoutParams = FrameLayout.LayoutParams(200, 120)
        paywallSizes("resized to 200x120", paywall)
    }

    /** Lets the main looper run, then prints the paywall control's size and the hosted SDK view's size and text. */
    private fun paywallSizes(label: String, paywall: PaywallView) {
        host.runUntil(100) { false }
        val sdkView = paywall.getPaywallView()
        println("paywall [$label]: control ${paywall.width}x${paywall.height}, SDK view ${sdkView.width}x${sdkView.height} \"${sdkView.text}\"")
    }

    private fun call(name: String, vararg args: Any?) {
        println("$name(${args.joinToString()}) -> ${host.call(name, *args).takeIf { it != Unit } ?: ""}")
    }

    private fun callAsync(name: String, vararg args: Any?) {
        println("$name(${args.joinToString()}) ...")
        println("$name -> ${host.callAsync(name, *args)}")
    }

    /** Prints the ImageView's pixels at the centre, the mouth and a corner. */
    private fun pixels(label: String) {
        val bitmap = (view.imageView.drawable as? BitmapDrawable)?.bitmap
        if (bitmap == null) {
            println("view [$label]: no frame")
            return
        }
        val points = listOf("centre" to (0.5f to 0.5f), "mouth" to (0.5f to 0.75f), "corner" to (0.05f to 0.05f))
        println("view [$label]: ${bitmap.width}x${bitmap.height} " + points.joinToString { (name, p) ->
            "$name=#%08X".format(bitmap.getPixel((p.first * (bitmap.width - 1)).toInt(), (p.second * (bitmap.height - 1)).toInt()))
        })
    }
}
