/*
 * Wraps the AppLovin MAX SDK as an AdNetwork that initializes the SDK and creates banners,
 * interstitials and rewarded ads. For users in the GDPR geography it also starts the InMobi
 * consent flow. Every ad it creates is registered in the inherited adUnits map under its placement
 * or name, and the pause, resume, show, enable, disable and destroy methods all work through that
 * map. The inherited isDisabled flag is shared state: disableAds sets it, and the banner load
 * callback, refreshBannerAd, resumeAd and resumeAdView read it before showing anything. The show
 * methods find only units already registered by createAdView, createInterstitial or
 * initRewardedAd.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.os.bundleOf

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.ChoiceCmpCallback
import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.NonIABData
import com.inmobi.cmp.model.PingReturn

import java.util.concurrent.TimeUnit

import kotlin.math.min
import kotlin.math.pow

import q1.Analytics

object AppLovinNetwork : AdNetwork() {
    private const val SDK_KEY = "YOUR_APPLOVIN_SDK_KEY"

    override val TEST_UNIT_BANNER = ""
    override val TEST_UNIT_MEDIUM_REC = ""

    override val TEST_UNIT_REWARDED_VIDEO = ""

    override val TAG = "AdNetwork-AppLovinMAX"

    override val xmlTag = "AppLovin"

    /**
     * Holds the instance from the latest initRewardedAd call, since each call overwrites it;
     * loadRewardedAd and destroyAdView reach the rewarded ad through this field rather than
     * through adUnits.
     */
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * Builds a one-line log summary such as "unitA, home, Banner 320x50, SomeNetwork/p1, 0.002";
     * the format label and size are separated by a space, not a comma.
     */
    fun adInfo(ad: MaxAd): String {
        return (ad.adUnitId) + ", " + ad.placement + ", " +  ad.format.label + " " + ad.format.size + ", " +
                   ad.networkName + "/" + ad.networkPlacement + ", " + ad.revenue
    }

    /**
     * Creates a MAX banner for a placement, sizes it, registers it in adUnits and attaches it to
     * the container if one is given. It returns null, creating nothing, when adUnitId is blank. An
     * adHeight or adWidth of -1 selects the default size. onLoaded receives the banner from the
     * load callback, not on return.
     */
    override fun createAdView(
        context: Activity,
        placement: String,
        adUnitId: String,
        container: ViewGroup?,
        adHeight: Int,
        adWidth: Int,
        hideWhenFailed: Boolean,
        keywords: String,
        onLoaded: ((MaxAdView) -> Unit)?
    ): MaxAdView? {
        if (adUnitId.isBlank()) {
            Log.w(TAG, "$placement's ad unit id is missing")
            return null
        }

        Log.d(TAG, "createAdView: $placement(height=$adHeight, width=$adWidth), disable: $isDisabled")
        // Clears the container first, so it ends up holding only the banner added below.
        container?.let { container ->
            if (container.childCount > 0) {
                Log.w(TAG, "Banner ad is already exists, remove it.")
                container.removeAllViews()
            }
        }

        val adView = MaxAdView(adUnitId, context)
        adView.setPlacement(placement)

        // Sizes are in dp and converted to pixels; for example, adWidth 320 on a density 2.0
        // screen gives 640 px, while adWidth -1 fills the parent and adHeight -1 takes
        // calculateBannerHeight().
        val heightDp = if (adHeight == -1)calculateBannerHeight() else adHeight
        val width = if (adWidth == -1) ViewGroup.LayoutParams.MATCH_PARENT else AppLovinSdkUtils.dpToPx(context, adWidth)
        val height = AppLovinSdkUtils.dpToPx(context, heightDp)
        Log.d(TAG, "Ad layout = $width x $height")

        adView.layoutParams = FrameLayout.LayoutParams(width, height)

        // Registering under the placement replaces an earlier unit with the same name, which the
        // listener below relies on; the earlier view is destroyed so it stops refreshing.
        (adUnits[placement]?.adObject as? MaxAdView)?.destroy()
        adUnits[placement] = AdUnit(adUnitId, placement, adView, container)
        container?.addView(adView)
        // The view and container are made visible only while ads are enabled; when disabled they
        // keep whatever visibility they already had.
        if (!isDisabled && adView.visibility == View.GONE) {
            adView.visibility = View.VISIBLE
        }

        if (container != null && isDisabled.not() && container.visibility == View.GONE) {
            container.visibility = View.VISIBLE
        }

        adView.setListener(object : MaxAdViewAdListener {
            // The `!!` holds because the unit was put into the map just above. This captured unit
            // is what the failure callback uses.
            private val adUnit = adUnits[placement]!!
            override fun onAdLoaded(ad: MaxAd) {
                Log.d(TAG, "onAdLoaded(${adInfo(ad)})")
                Log.d(TAG, ">> ${waterfallInfo(ad.waterfall)}")
                // A fresh lookup is made at callback time, so a container swapped in later by
                // showAdView is the one shown or hidden here.
                adUnits[placement]?.let {
                    val banner = it.adObject as MaxAdView
                    Log.d(TAG, "Ad layout size = ${banner.layoutParams.width}x${banner.layoutParams.height}")
                    // Analytics events here and in the other callbacks are skipped whenever
                    // isDebugOrTest reports true.
                    if (isDebugOrTest(null).not()) {
                        Analytics.logEventBundle(context, "applovin_banner_loaded", bundleOf("placement" to ad.placement, "network" to ad.networkName))
                    }
                    it.loaded = true
                    val container = it.container
                    if (container != null) {
                        // When ads were disabled while this load was in flight, the banner is
                        // hidden and refresh stops here. disableAds only hides views, so this is
                        // where a disabled banner stops refreshing.
                        if (isDisabled) {
                            Log.w(TAG, "Ad loaded but banner disabled, pause banner ad")
                            if (banner.visibility == View.VISIBLE) {
                                banner.visibility = View.GONE
                            }
                            if (container.visibility == View.VISIBLE) {
                                container.visibility = View.GONE
                            }
                            banner.stopAutoRefresh()
                        } else {
                            if (container.visibility == View.GONE) {
                                container.visibility = View.VISIBLE
                            }
                            if (banner.visibility == View.GONE) {
                                banner.visibility = View.VISIBLE
                            }
                            banner.startAutoRefresh()
                        }
                    }
                    // This runs on every onAdLoaded callback, whether the banner was just shown or
                    // paused above.
                    if (onLoaded != null) {
                        onLoaded(it.adObject as MaxAdView)
                    }
                }
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // This is null when the error carries no waterfall; otherwise it holds the
                // mediated network names joined with ", ".
                val waterfallNetworkList = error.waterfall?.networkResponses?.joinToString {
                    it.mediatedNetwork.name
                }
                Log.d(TAG, "onBannerFailed(${adUnit.name}, $waterfallNetworkList, ${error.code} : ${error.message}")
                error.waterfall?.let {
                    Log.d(TAG, ">> ${waterfallInfo(it)}")
                }
                (adUnit.adObject as MaxAdView).let {adView->
                    if (hideWhenFailed) {
                        adUnit.container?.visibility = View.GONE
                    }
                    if (isDebugOrTest(adView).not()) {
                        Analytics.logEventBundle(context, "applovin_banner_failed", bundleOf("placement" to adUnit.name, "network" to waterfallNetworkList,
                            "code" to getErrorType(error), "message" to "${error.code}:${error.message}"))
                    }
                }
            }

            // Maps a MaxError code to a label for analytics, for example 204 to "NO_FILL" and
            // -1009 to "NO_NETWORK". Any code not listed gives "UNKNOWN".
            fun getErrorType(error: MaxError): String {
                return when (error.code) {
                    -1 -> "UNSPECIFIED"
                    204 -> "NO_FILL"
                    -1001 -> "NETWORK_TIMEOUT"
                    -1009 -> "NO_NETWORK"
                    -1000 -> "NETWORK_ERROR"
                    -5001 -> "AD_LOAD_FAILED"
                    -5601 -> "NO_ACTIVITY"
                    -5602 -> "DONT_KEEP_ACTIVITIES_ENABLED"
                    -23 -> "FULLSCREEN_AD_ALREADY_SHOWING"
                    -24 -> "FULLSCREEN_AD_NOT_READY"
                    else -> "UNKNOWN"
                }
            }

            override fun onAdClicked(ad: MaxAd) {
                Log.d(TAG, "onAdClicked(${ad.placement}-${ad.networkName})")
                if (isDebugOrTest(null).not()) {
                    Analytics.logEventParam(context, "applovin_banner_clicked", "placement", ad.placement ?: "")
                }
            }

            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
            }

            override fun onAdExpanded(ad: MaxAd) {
                Log.d(TAG, "onAdExpanded(${ad.placement}-${ad.networkName})")
            }

            override fun onAdCollapsed(ad: MaxAd) {
                Log.d(TAG, "onAdCollapsed(${ad.placement}-${ad.networkName})")
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Log.d(TAG, "onAdDisplayFailed(${ad.placement}-${ad.networkName}): ${error.message}")
            }
        })

        AmazonAPS.initAdView(context, adView, adHeight)

        return adView
    }

    /**
     * Destroys every banner and interstitial in adUnits, then the rewarded ad through its field,
     * and empties the map. Later show, pause or resume calls find nothing until ads are created
     * again.
     */
    override fun destroyAdView() {
        Log.d(TAG, "destroyAdView")
        adUnits.forEach { item ->
            val adUnit = item.value
            if (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).destroy()
            } else if (adUnit.adObject is MaxInterstitialAd) {
                (adUnit.adObject as MaxInterstitialAd).destroy()
            }
        }
        rewardedAd?.destroy()
        adUnits.clear()
    }

    override fun disableAds() {
        Log.d(TAG, "disableAds")
        // The flag is set before hiding, so banner loads that finish afterwards also stop
        // refreshing in their callback.
        isDisabled = true
        adUnits.forEach { entry ->
            val adUnit = entry.value
            // Only view-based units, which means banners, are hidden; their direct parent is
            // hidden too, and full-screen ads are left untouched.
            if (adUnit.adObject is View) {
                (adUnit.adObject as View).visibility = View.GONE
                val parent = (adUnit.adObject as View).parent
                if (parent != null && parent is ViewGroup) {
                    parent.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clears the disabled flag, shows every banner and its container, and restarts refresh. Units
     * whose container is null are skipped by the `is View` check.
     */
    override fun enableAds() {
        Log.d(TAG, "enableAds")
        isDisabled = false
        adUnits.forEach { entry ->
            val adUnit = entry.value
            if (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).visibility = View.VISIBLE
            }
            if (adUnit.container is View) {
                (adUnit.container as View).visibility = View.VISIBLE
            }
            if  (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).startAutoRefresh()
            }
        }
    }

    /**
     * Creates the rewarded ad, registers it under adName, stores it in rewardedAd and starts the
     * first load. isRewarded is reset here, so it tracks only the rewards granted since this call.
     * onRewardEvent receives the reward amount and label.
     */
    override fun initRewardedAd(context: Activity, adName: String, adUnitId: String, onRewardEvent: (Int, String) -> Unit) {
        Log.d(TAG, "initRewardedAd($adName)")
        val rewardedAd = MaxRewardedAd.getInstance(adUnitId, context)
        this.rewardedAd = rewardedAd
        isRewarded = false
        adUnits[adName] = AdUnit(adUnitId, adName, rewardedAd)

        // retryAttempt is a local captured by the listener, so each rewarded instance keeps its
        // own backoff count, and a successful load resets it.
        var retryAttempt = 0

        rewardedAd.setListener(object : MaxRewardedAdListener {
            val adUnit = adUnits[adName]!!
            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                Log.d(TAG, "${adUnit.name} - onUserRewarded")
                isRewarded = true
                onRewardEvent(reward.amount, reward.label)
            }

            override fun onAdLoaded(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdLoaded")
                retryAttempt = 0
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Log.d(TAG, "${adUnit.name} - onAdLoadFailed")
                retryAttempt++
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong())

                Handler().postDelayed(
                        { rewardedAd.loadAd() },
                        delayMillis
                )
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                Log.d(TAG, "onAdDisplayed")
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                // Once a reward has been granted, a failed display does not start another load.
                if (!isRewarded) {
                    rewardedAd.loadAd()
                }
            }

            override fun onAdClicked(maxAd: MaxAd) {
                Log.d(TAG, "onAdClicked")
            }

            // Reloads through loadRewardedAd(), which uses the object's rewardedAd property, the
            // instance created in initRewardedAd.
            override fun onAdHidden(maxAd: MaxAd) {
                Log.d(TAG, "onAdHidden")
                // Only reload when no reward was granted; after a reward isRewarded stays true until
                // the next initRewardedAd, so the hide does not trigger another load.
                if (!isRewarded) {
                    loadRewardedAd()
                }
            }


            override fun onRewardedVideoStarted(maxAd: MaxAd) {
                Log.d(TAG, "onRewardedVideoStarted")
            }

            override fun onRewardedVideoCompleted(maxAd: MaxAd) {
                Log.d(TAG, "onRewardedVideoCompleted")
            }
        })

        // Load the first ad
        rewardedAd.loadAd()
    }

    /**
     * Starts the AppLovin SDK and calls onInitialized from the SDK's completion callback. The
     * consent setup runs first: the InMobi CMP is started when the user is already known to be in
     * the GDPR geography, and the terms and privacy policy flow is enabled.
     */
    override fun initialize(context: Activity, appKey: String, isTest: Boolean, onInitialized: () -> Unit) {
        Log.d(TAG, "Initialize AppLovin MAX")
        // This is evaluated before the SDK is initialized, so on a first launch it can be false
        // even for a GDPR user; the completion callback checks again.
        val gdprAffectToUser = isGDPRAffectToUser(context)
        if (gdprAffectToUser) {
            initInmobiCMP(context, "YOUR_INMOBI_CMP_CODE")
        }
        val initConfig = AppLovinSdkInitializationConfiguration.builder(SDK_KEY, context)
                        .setMediationProvider("max")
                        .build()
        val sdk = AppLovinSdk.getInstance(context)
        val termFlowSettings = sdk.settings.termsAndPrivacyPolicyFlowSettings
        termFlowSettings.isEnabled = true
        if (gdprAffectToUser) {
            termFlowSettings.privacyPolicyUri = Uri.EMPTY
        }
        // The supported-CMP flag, geography and country are only logged here, and no branch
        // depends on them.
        val hasSupportedCmp = sdk.cmpService.hasSupportedCmp()
        val userGeo = sdk.configuration.consentFlowUserGeography
        val country = sdk.configuration.countryCode
        Log.d(TAG, "CMP: $hasSupportedCmp, User Geo: $userGeo, Country: $country")
        if (gdprAffectToUser) {
            Analytics.logEvent(context, "applovin_gdpr_init")
        }
        // Initialize the AppLovin SDK
        sdk.initialize(initConfig) {
            Log.d(TAG, "AppLovin initialize finished")
            val names = sdk.availableMediatedNetworks.joinToString { it.name }
            Log.d(TAG, "Networks: $names")
            if (gdprAffectToUser) {
                Analytics.logEvent(context, "applovin_gdpr_initialized")
            } else if (isGDPRAffectToUser(context)) {
                // The geography is known once the SDK has initialized, so a GDPR user found only now
                // (a first launch) gets the CMP too.
                initInmobiCMP(context, "YOUR_INMOBI_CMP_CODE")
            }
            // AppLovin SDK is initialized, notify the caller
            onInitialized()
        }
    }

    /**
     * Returns true when the SDK configuration reports the GDPR geography, or when the debug
     * geography in the terms flow settings is set to GDPR.
     */
    fun isGDPRAffectToUser(context: Activity): Boolean {
        val sdk = AppLovinSdk.getInstance(context)
        return sdk.configuration.consentFlowUserGeography === ConsentFlowUserGeography.GDPR ||
                sdk.settings.termsAndPrivacyPolicyFlowSettings.debugUserGeography === ConsentFlowUserGeography.GDPR
    }

    /**
     * Does nothing until initRewardedAd has set rewardedAd.
     */
    fun loadRewardedAd() {
        rewardedAd?.loadAd()
    }

    /**
     * Hides one unit and its container and stops refresh when the unit is a banner; an unknown
     * adName is ignored.
     */
    override fun pauseAd(adName: String) {
        adUnits[adName]?.let { adUnit ->
            if (adUnit.adObject is View) {
                (adUnit.adObject as View).visibility = View.GONE
            }
            if (adUnit.container is View) {
                (adUnit.container as View).visibility = View.GONE
            }
            if (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).stopAutoRefresh()
            }
        }
    }

    /**
     * Unlike pauseAd, this only stops banner refresh and leaves visibility unchanged.
     */
    override fun pauseAdView(activity: Activity) {
        Log.d(TAG, "pauseAdView")
        adUnits.forEach { item ->
            val adUnit = item.value
            if (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).stopAutoRefresh()
            }
        }
    }

    /**
     * Precondition: adName must name a banner unit, because the cast below is unchecked. Nothing
     * happens while ads are disabled or when the name is unknown.
     */
    override fun refreshBannerAd(context: Activity, adName: String) {
        if (isDisabled) {
            return
        }
        adUnits[adName]?.let { adUnit ->
            adUnit.container?.let {
                if (it.visibility == View.GONE) {
                    adUnit.container?.visibility = View.VISIBLE
                }
            }
            (adUnit.adObject as MaxAdView).startAutoRefresh()
        }
    }

    /**
     * Shows one unit and its container and restarts refresh for banners. It is a no-op while ads
     * are disabled or when the name is unknown.
     */
    override fun resumeAd(adName: String) {
        if (isDisabled) {
            return
        }
        adUnits[adName]?.let { adUnit ->
            if (adUnit.container is View) {
                (adUnit.container as View).visibility = View.VISIBLE
            }
            if (adUnit.adObject is View) {
                (adUnit.adObject as View).visibility = View.VISIBLE
            }
            if (adUnit.adObject is MaxAdView) {
                (adUnit.adObject as MaxAdView).startAutoRefresh()
            }
        }
    }

    override fun resumeAdView(activity: Activity) {
        Log.d(TAG, "resumeAdView")
        // Resuming re-enables every unit, unless disableAds has turned ads off.
        if (!isDisabled) enableAds()
    }

    /**
     * Moves an already loaded banner into the given container. The view is detached from its
     * current parent first, because a view can have only one parent. The unit's container is
     * replaced, so later pause, resume and load callbacks act on the new one.
     */
    fun showAdView(context: Context, adName: String, container: ViewGroup?, hideWhenFailed: Boolean) {
        val adUnit = adUnits[adName]
        adUnit?.let {
            Log.d(TAG, "showAdView - $adName")
            if (adUnit.loaded) {
                val adView = adUnit.adObject as MaxAdView
                // Check for existing parent
                val parent = adView.parent
                if (parent != null) {
                    (parent as ViewGroup).removeView(adView)
                }
                if (container != null) {
                    adUnit.container = container
                    container.addView(adView)
                    container.visibility = View.VISIBLE
                    adView.visibility = View.VISIBLE
                }
            } else {
                if (hideWhenFailed) {
                    Log.d("Ads", "Ad $adName not loaded")
                    adUnit.container?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the InMobi consent UI again, but only for users in the GDPR geography.
     */
    fun showConsentFlow(context: Activity) {
        if (isGDPRAffectToUser(context)) {
            ChoiceCmp.forceDisplayUI(context)
        }
    }

    override fun showMediationDebugger(context: Activity) {
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    /**
     * Shows the rewarded ad registered under adName and returns true only when it was ready and
     * shown. Otherwise it logs why and returns false. The cast assumes adName was registered by
     * initRewardedAd.
     */
    override fun showRewardedAd(adName: String): Boolean {
        val adUnit = adUnits[adName]
        adUnit?.let {
            (it.adObject as MaxRewardedAd).apply {
                if (isReady) {
                    showAd()
                    return true
                }
            }
            Log.w(TAG, "Rewarded Ad is not ready")
        }
        if (adUnits.contains(adName).not()) {
            Log.w(TAG, "Rewarded Ad unit not found")
        }
        return false
    }

    fun waterfallInfo(waterfall: MaxAdWaterfallInfo): String {
        return waterfall.toString()
    }

    /**
     * Creates an interstitial, registers it under adName and returns it. No first load is issued
     * here; the listener only reloads after a load failure, a failed display or a hide.
     */
    override fun createInterstitial(context: Activity, adName: String, adUnitId: String): MaxInterstitialAd {
        val ad = MaxInterstitialAd(adUnitId, context)
        var retryAttempt = 0
        adUnits[adName] = AdUnit(adUnitId, adName, ad)

        ad.setListener(object : MaxAdListener {
            val adUnit = adUnits[adName]!!
            override fun onAdLoaded(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdLoaded")
                retryAttempt = 0;
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Log.d(TAG, "${adUnit.name} - onAdLoadFailed: ${error.code}, ${error.message}")
                retryAttempt++
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong())

                Handler().postDelayed(
                        {
                            val adObject = adUnit.adObject as MaxInterstitialAd
                            adObject.loadAd()
                        },
                        delayMillis
                )
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayed")
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                with (adUnit.adObject as MaxInterstitialAd) {
                    loadAd()
                }
            }

            override fun onAdClicked(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdClicked")
            }

            // Loading again right after the ad closes prepares the next interstitial for the
            // following show.
            override fun onAdHidden(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdHidden")
                with (adUnit.adObject as MaxInterstitialAd) {
                    loadAd()
                }
            }
        } )
        return ad
    }

    /**
     * Starts the InMobi Choice consent flow with the app's package name and the given CMP code.
     * Every callback only logs, so consent results are not stored or passed on by this object.
     */
    private fun initInmobiCMP(context: Activity, cmpCode: String) {
        val choiceCmpCallback: ChoiceCmpCallback = object : ChoiceCmpCallback {
            override fun onCmpLoaded(pingReturn: PingReturn) {
                Log.d(TAG, "CMP-Loaded: $pingReturn")
            }

            override fun onCmpError(choiceError: ChoiceError) {
                Log.w(TAG, "CMP-Error: $choiceError")
            }

            override fun onCmpUIShown(pingReturn: PingReturn) {
                Log.d(TAG, "CMP-UIShown: $pingReturn")
            }

            override fun onIABVendorConsentGiven(gdprData: GDPRData) {
                Log.d(TAG, "CMP-IABVendorConsentGiven: $gdprData")
            }

            override fun onGoogleVendorConsentGiven(acData: ACData) {
                Log.d(TAG, "CMP-GoogleVendorConsentGiven: $acData")
            }

            override fun onNonIABVendorConsentGiven(nonIABData: NonIABData) {
                Log.d(TAG, "CMP-IABVendorConsentGiven: $nonIABData")
            }

            override fun onUserMovedToOtherState() {
                Log.d(TAG, "CMP-UserMovedToOtherState")
            }

            override fun onGoogleBasicConsentChange(googleBasicConsents: GoogleBasicConsents) {
                Log.d(TAG, "CMP-GoogleBasicConsentChange: $googleBasicConsents")
            }

            override fun onCCPAConsentGiven(ccpaConsents: String) {
                Log.w(TAG, "CMP-CCPAConsentGiven: $ccpaConsents")
            }

            override fun onReceiveUSRegulationsConsent(ccpaConsents: USRegulationData) {
                Log.d(TAG, "CMP-ReceiveUSRegulationsConsent: $ccpaConsents")
            }
        }
        // Start the CMP flow with the app's package name and CMP code
        ChoiceCmp.startChoice(context.application, context.applicationContext.packageName, cmpCode, choiceCmpCallback)
    }
}
