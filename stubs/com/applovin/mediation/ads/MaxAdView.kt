// Stand-in for the AppLovin MAX SDK's banner / medium-rectangle view (MaxAdView): loadAd fills it
// at once with a plain placeholder box marked "Ad" and reports onAdLoaded.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener

class MaxAdView(val adUnitId: String, context: Context) : FrameLayout(context) {
    private var placement: String? = null
    private var listener: MaxAdViewAdListener? = null

    fun setPlacement(placement: String?) {
        this.placement = placement
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
            setTextColor(Color.BLACK)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val heightDp = (layoutParams?.height ?: 0) / resources.displayMetrics.density
        val format = MaxAdFormat(if (heightDp >= 250) "MREC" else "BANNER", "${layoutParams?.width}x${layoutParams?.height}px")
        // onAdLoaded fires before loadAd returns; the real view reports a load later, after a
        // network request.
        listener?.onAdLoaded(MaxAd(adUnitId, placement, format))
    }

    // The placeholder never changes, so there is nothing to refresh.
    fun startAutoRefresh() {
    }

    fun stopAutoRefresh() {
    }

    fun destroy() {
        listener = null
        removeAllViews()
    }
}
