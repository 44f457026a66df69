// Stand-in for the AppLovin MAX SDK's interstitial ad (MaxInterstitialAd): it asks for ads but
// none ever arrives.
package com.applovin.mediation.ads

import android.content.Context

import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(val adUnitId: String, context: Context) {
    private var listener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
    }

    fun destroy() {
        listener = null
    }
}
