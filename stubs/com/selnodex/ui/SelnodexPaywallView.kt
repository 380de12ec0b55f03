// Stand-in for the paywall SDK's view (a billing service, not rebuilt here): a plain view that
// shows the unpaid state as a solid placeholder with one word.
package com.selnodex.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class SelnodexPaywallView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        text = "Unpaid"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
    }
}
