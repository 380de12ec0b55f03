/*
 * Wraps one SelnodexPaywallView child that fills this FrameLayout and hands it out internally.
 * Every requestLayout also posts a runnable that directly measures and lays out this view at its
 * current bounds. While detached, measuring skips the children and records the spec sizes.
 */
package com.selnodex.internal.crossplatform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.selnodex.ui.SelnodexPaywallView

class PaywallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built during construction, so the child exists before any attach or measure.
     */
    private val paywallView: SelnodexPaywallView = createPaywallView(attrs)
    private val doOnRequestLayout = Runnable {
        // Posted runnables may run after detaching, so the pass is skipped then.
        if (isAttachedToWindow) {
            // Current size becomes exact specs, so a 1080x1920 view is measured at exactly
            // 1080x1920.
            measure(width.EXACTLY, height.EXACTLY)
            layout(left, top, right, bottom)
        }
    }

    private val Int.EXACTLY: Int get() = MeasureSpec.makeMeasureSpec(this, MeasureSpec.EXACTLY)

    internal fun getPaywallView(): SelnodexPaywallView {
        return paywallView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Detached, children are not measured and only the spec sizes are recorded.
        if (isAttachedToWindow)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
    }

    override fun requestLayout() {
        super.requestLayout()
        // Posted so it runs after the current call, and each request posts another runnable.
        post(doOnRequestLayout)
    }

    private fun createPaywallView(attrs: AttributeSet?): SelnodexPaywallView {
        return SelnodexPaywallView(context, attrs).apply {
            // A generated id gives the child an id unique among generated ones.
            id = View.generateViewId()
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            this@PaywallView.addView(this)
        }
    }

}
