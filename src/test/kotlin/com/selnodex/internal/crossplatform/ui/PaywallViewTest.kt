/*
 * Checks that PaywallView fills the activity and sizes its hosted SDK view to match. It then
 * checks that a later layout change on that SDK view takes effect after the next layout pass.
 */
package com.selnodex.internal.crossplatform.ui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallViewTest {
    @Test
    fun hostsTheSdkViewAtFullSizeAndAppliesLayoutRequests() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val paywall = PaywallView(activity)
        activity.setContentView(
            paywall,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Idling the main looper runs the pending layout pass; before it, the widths and heights
        // are still zero.
        shadowOf(Looper.getMainLooper()).idle()

        val sdkView = paywall.getPaywallView()
        assertTrue(paywall.width > 0 && paywall.height > 0)
        assertEquals(paywall.width, sdkView.width)
        assertEquals(paywall.height, sdkView.height)

        // An explicit 50x40 size is applied only after the looper is idled again.
        sdkView.layoutParams = FrameLayout.LayoutParams(50, 40)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(50, sdkView.width)
        assertEquals(40, sdkView.height)
    }
}
