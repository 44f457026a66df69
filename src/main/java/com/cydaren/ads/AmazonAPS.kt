package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.util.Log

import com.applovin.mediation.ads.MaxAdView

/**
 * Own wrapper for Amazon Publisher Services. Amazon's SDK is not part of the build, so no bid is
 * made: the wrapper keeps the app id and slot it is given and loads the ad view without a bid.
 */
object AmazonAPS {
    private const val TAG = "AmazonAPS"

    /**
     * Empty until initialize() is called.
     */
    var appId = ""
        private set
    var adSlotId = ""
        private set

    fun initialize(context: Context, appId: String) {
        Log.d(TAG, "initialize($appId)")
        this.appId = appId
    }

    fun setAdSlotId(slotId: String) {
        adSlotId = slotId
    }

    /**
     * The slot and adHeight only go to the log; the view loads the same way for any value.
     */
    fun initAdView(context: Activity, adView: MaxAdView, adHeight: Int) {
        Log.d(TAG, "initAdView(slot=$adSlotId, height=$adHeight): no bid, load the ad")
        adView.loadAd()
    }
}
