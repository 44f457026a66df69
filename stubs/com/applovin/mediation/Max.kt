// Stand-in for the AppLovin MAX SDK's mediation types (com.applovin.mediation): the ad, its
// format, reward, error, waterfall and the listener interfaces, with only the members the app calls.
package com.applovin.mediation

class MaxAdFormat(val label: String, val size: String)

class MaxMediatedNetworkInfo(val name: String)

class MaxNetworkResponseInfo(val mediatedNetwork: MaxMediatedNetworkInfo)

class MaxAdWaterfallInfo(val networkResponses: List<MaxNetworkResponseInfo>) {
    override fun toString() = "waterfall: " + networkResponses.joinToString { it.mediatedNetwork.name }
}

/**
 * MaxAd is a plain class here with fixed defaults: network "placeholder", revenue 0.0 and an empty
 * waterfall. In the SDK, MaxAd is an interface filled from the served ad.
 */
class MaxAd(
    val adUnitId: String,
    val placement: String?,
    val format: MaxAdFormat,
    val networkName: String = "placeholder",
    val networkPlacement: String = "",
    val revenue: Double = 0.0,
    val waterfall: MaxAdWaterfallInfo = MaxAdWaterfallInfo(emptyList())
)

class MaxReward(val amount: Int, val label: String)

class MaxError(val code: Int, val message: String, val waterfall: MaxAdWaterfallInfo? = null)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdClicked(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
    fun onRewardedVideoStarted(ad: MaxAd)
    fun onRewardedVideoCompleted(ad: MaxAd)
}
