// Stand-in for the AppLovin MAX SDK's rewarded ad (MaxRewardedAd): one shared instance per ad unit
// id. No ad is ever ready on its own; only a test's own call of makeReady(amount, label) makes one
// ready. showAd then reports onAdDisplayed, onUserRewarded(amount, label) and onAdHidden.
package com.applovin.mediation.ads

import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null
    private var reward: MaxReward? = null

    val isReady get() = reward != null

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    /** Asks for an ad; none arrives unless a test calls makeReady. */
    fun loadAd() {
    }

    /** For tests only: an ad arrives that grants [amount] [label] when shown. */
    fun makeReady(amount: Int, label: String) {
        reward = MaxReward(amount, label)
        listener?.onAdLoaded(ad())
    }

    fun showAd() {
        val shown = reward ?: return
        reward = null
        val ad = ad()
        listener?.onAdDisplayed(ad)
        listener?.onUserRewarded(ad, shown)
        listener?.onAdHidden(ad)
    }

    fun destroy() {
        listener = null
        reward = null
        instances.remove(adUnitId)
    }

    private fun ad() = MaxAd(adUnitId, null, MaxAdFormat("REWARDED", "fullscreen"))

    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd {
            return instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
        }
    }
}
