package hubx.modules.lipsyncher

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Hosts one full-size ImageView and hands it to LipSyncAPI.shared when constructed.
 */
class HubxLipsyncherView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  // Defines an event that the view can send to JavaScript.
  private val onLoad by EventDispatcher()

  // Create an ImageView to display the image
  internal val imageView = ImageView(context).apply {
    // MATCH_PARENT in both directions makes the image fill this view's whole frame.
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    // Keeps the aspect ratio and clips any overflow instead of leaving empty bands.
    scaleType = ImageView.ScaleType.CENTER_CROP
    setBackgroundColor(Color.parseColor("#1a1a2e")) // Default background

  }

  init {
    Log.d("HubxLipsyncherView", "=== HubxLipsyncherView INIT START ===")
    // Errors are only logged, so construction never fails, but a throw skips every later step.
    try {
      // Add the ImageView to this view
      Log.d("HubxLipsyncherView", "Adding ImageView to view hierarchy")
      // The view becomes a child here, before registration, so LipSyncAPI receives the view being
      // shown.
      addView(imageView)
      Log.d("HubxLipsyncherView", "ImageView added successfully")
      
      // Register this ImageView with LipSyncAPI
      Log.d("HubxLipsyncherView", "Registering ImageView with LipSyncAPI")
      LipSyncAPI.shared.setImageView(imageView)
      Log.d("HubxLipsyncherView", "ImageView successfully registered")
      Log.d("HubxLipsyncherView", "LipSyncAPI.shared.imageView is: ${if (LipSyncAPI.shared.getImageView() != null) "NOT NULL" else "NULL"}")
      
      // The onLoad event is not dispatched here to avoid a dispatcher error
      Log.d("HubxLipsyncherView", "Skipping onLoad event to avoid dispatcher error")
    } catch (e: Exception) {
      Log.e("HubxLipsyncherView", "Error in HubxLipsyncherView init: ${e.message}", e)
    }
    Log.d("HubxLipsyncherView", "=== HubxLipsyncherView INIT END ===")
  }

}
