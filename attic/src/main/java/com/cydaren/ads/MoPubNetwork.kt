/*
 * Wraps the MoPub SDK behind the AdNetwork interface as one shared object. initialize starts
 * MoPub, along with the Audience Network and AppLovin SDKs, and then asks for consent when the SDK
 * wants it. Banners, medium rectangles and interstitials are created per ad name and kept in
 * adUnits, which enableAds, disableAds, pauseAdView, resumeAdView, showBannerAd and destroyAdView
 * later walk. Rewarded video takes its own path: initRewardedAd installs a global listener and
 * stores the unit id that showRewardedAd and loadRewardedAd reuse. Debug builds and test views
 * keep analytics events from being sent.
 */
package com.cydaren.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AudienceNetworkAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.logging.MoPubLog
import com.mopub.common.privacy.ConsentDialogListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds
import com.mopub.mobileads.MoPubView

object MoPubNetwork : AdNetwork {

    val TAG = "AdsHelper-MoPub"
    override val xmlTag = "MoPub"
    /**
     * Keyed by ad name, so a second create or load under the same name replaces the entry without
     * destroying the earlier object. adObject holds a MoPubView or a MoPubInterstitial, depending
     * on which method stored it.
     */
    val adUnits = mutableMapOf<String, AdUnit>()
    /**
     * Assigned by initialize. On its own it does not switch to the sample units; see useTestUnit.
     */
    var testMode = false

    // MoPub sample ad unit ids for fetching test ads.
    val TEST_UNIT_BANNER = "b195f8dd8ded45fe847ad89ed1d016da"
    val TEST_UNIT_REWARDED_VIDEO = "920b6145fb1546cf8b5cf2ac34638bb7"
    val TEST_UNIT_MEDIUM_REC = "252412d5e9364a05ab77d9396346d73d"
    val TEST_UNIT_INTERSTITIAL = "24534e1901884e398f1253216226017e"

    /**
     * Reads are computed from testMode and BuildConfig.DEBUG alone. For example, testMode true in
     * a release build reads as false, so the caller's real unit ids are used.
     */
    var useTestUnit = false
        get() {
            return testMode && BuildConfig.DEBUG
        }
        set(value) {
            field = value
        }

    // for Rewarded Video
    var rewardAdUnitId = ""
    /**
     * Replaced by each initRewardedAd. The listener installed there calls the onRewardEvent it
     * captured, not this property.
     */
    var rewardEvent: (Int, String) -> Unit = { _, _ -> }
    /**
     * Set when a reward is granted and cleared by initRewardedAd. It decides whether closing a
     * rewarded ad preloads another.
     */
    var isRewarded = false

    /**
     * Read by createAdView's load callback on every load, so banners that finish loading while ads
     * are disabled stay hidden.
     */
    var isDisabled = false

    fun setupBiddingNetworks() {
    }

    override fun createMediumRectangleAd(adName: String, adUnitId: String, context: Activity, container: ViewGroup, hideWhenFailed: Boolean, keywords: String ) : ViewGroup {
        // Under useTestUnit the sample medium-rectangle unit replaces the caller's id. The view is
        // placed in container and starts loading inside createAdView.
        val _adUnitId = if (useTestUnit) TEST_UNIT_MEDIUM_REC else adUnitId
        // With hideWhenFailed the container starts hidden and only appears once the first load
        // succeeds while ads are enabled.
        val mopubView = createAdView(adName, _adUnitId, context, container, MoPubView.MoPubAdSize.HEIGHT_250, getAdLayoutParams(250), hideWhenFailed, keywords )
        // Medium rectangles are loaded once and do not refresh on their own; resumeAdView leaves
        // their autorefresh off.
        mopubView.setAutorefreshEnabled(false)
        return mopubView
    }

    /**
     * The interstitial is registered under adName and starts loading at once. Its listener only
     * logs, so showing it is left to whoever holds the returned object.
     */
    override fun createInterstitial(adName: String, adUnitId: String, context: Activity): Any? {
        // Create the InterstitialAd and set the adUnitId.
        val _adUnitId = if (useTestUnit) TEST_UNIT_INTERSTITIAL else adUnitId
        val interstitial = MoPubInterstitial( context , _adUnitId )
        adUnits[adName] = AdUnit(adUnitId, adName, "", interstitial)
        interstitial.interstitialAdListener = object: MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                Log.d(TAG, "onInterstitialLoaded")
            }

            override fun onInterstitialFailed(
                interstitial: MoPubInterstitial?,
                errorCode: MoPubErrorCode?
            ) {
                Log.d(TAG, "onInterstitialFailed: $errorCode")
            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
                Log.d(TAG, "onInterstitialShown")
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                Log.d(TAG, "onInterstitialClicked")
            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                Log.d(TAG, "onInterstitialDismissed")
            }

        }
        // Loading has only been started here, so the returned interstitial may not be ready to
        // show yet.
        interstitial.load()
        return interstitial
    }

    /**
     * The view is created with MATCH_VIEW sizing and laid out at the caller's height through
     * getAdLayoutParams. hideWhenFailed is off, so the container is visible before the ad loads
     * and stays visible if loading fails.
     */
    override fun createBanner(adName: String, adUnitId: String, activity: Activity, container: ViewGroup, height: Int, keywords: String) : ViewGroup {
        val adSize = when {
            height >= 280 -> MoPubView.MoPubAdSize.HEIGHT_280
            height >= 250 -> MoPubView.MoPubAdSize.HEIGHT_250
            height >= 90 -> MoPubView.MoPubAdSize.HEIGHT_90
            else -> MoPubView.MoPubAdSize.HEIGHT_50
        }
        // set width MATCH_VIEW on MoPub banner
        return createAdView(adName, if (useTestUnit) TEST_UNIT_BANNER else adUnitId, activity, container, MoPubView.MoPubAdSize.MATCH_VIEW, getAdLayoutParams(height),false, keywords)
    }

    /**
     * Only MoPubView entries are touched; interstitials in adUnits are skipped. The containers
     * hidden by disableAds are made visible again too.
     */
    override fun enableAds() {
        Log.d(TAG, "enableAds")
        // Cleared first so that banners loading after this call are shown by createAdView's
        // callback.
        isDisabled = false
        for( mopubItem in adUnits) {
            val item = mopubItem.value
            val moPubView = item.adObject
            if (moPubView is MoPubView) {
                moPubView.visibility = View.VISIBLE
                (moPubView.parent as? ViewGroup)?.visibility = View.VISIBLE
            }
        }
    }

    override fun disableAds() {
        Log.d(TAG, "disableAds")
        // isDisabled stays set until enableAds, so banners loaded meanwhile stay hidden by their
        // load callback.
        isDisabled = true
        for( mopubItem in adUnits) {
            val item = mopubItem.value
            val moPubView = item.adObject
            if (moPubView is MoPubView) {
                moPubView.visibility = View.GONE
                // The parent, which createAdView or showBannerAd set to the caller's container, is
                // hidden too so no empty slot stays visible.
                if (moPubView.parent != null && moPubView.parent is ViewGroup) {
                    (moPubView.parent as ViewGroup).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds a MoPubView, registers it under adName, adds it to container with adLP and starts
     * loading at adSize. Its listener keeps the banner's and container's visibility in step with
     * isDisabled. The view is returned while still loading.
     */
    private fun createAdView(adName: String, adUnitId: String, activity: Activity, container: ViewGroup, adSize: MoPubView.MoPubAdSize, adLP: RelativeLayout.LayoutParams, hideWhenFailed: Boolean = false, keywords:String = "") : MoPubView {
        Log.d(TAG, "createAdView: $adName, AdSize=${adSize.name}")
        val mopubView = MoPubView( activity )
        mopubView.setAdUnitId(adUnitId)
        mopubView.setAdSize(adSize)
        adUnits[adName] = AdUnit(adUnitId, adName, "", mopubView)
        Log.d(TAG, "Create banner size : ${adSize}")
        // Empty or whitespace-only keywords are skipped, so no targeting string is set.
        if(!keywords.isNullOrBlank()) {
            mopubView.setKeywords(keywords)
        }
        container.addView(mopubView, adLP) // Display layout parameters

        // Without hideWhenFailed the container is shown at once and stays visible even if loading
        // fails.
        if (hideWhenFailed) {
            container.visibility = View.GONE
        } else {
            container.visibility = View.VISIBLE
        }
        mopubView.setBannerAdListener(object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                Log.d(TAG, "onBannerLoaded($adName)")
                // Loads from a debug build or a test view are not sent to analytics; see
                // isDebugOrTest.
                if (!banner.isDebugOrTest) {
                    FirebaseAnalytics.getInstance(activity).logEvent("mopub_banner_loaded", bundleOf("ad_unit" to adName))
                }
                // showBannerAd checks this flag before moving the view into a container.
                adUnits[adName]?.loaded = true
                // These four checks run on every load, autorefreshes included. A banner refreshed
                // while ads are disabled is hidden again, and one refreshed after enableAds is
                // shown.
                if (!isDisabled && banner.visibility == View.GONE) {
                    banner.visibility = View.VISIBLE
                }
                if (!isDisabled && container.visibility == View.GONE) {
                    container.visibility = View.VISIBLE
                }
                if (isDisabled && banner.visibility == View.VISIBLE) {
                    banner.visibility = View.GONE
                }
                if (isDisabled && container.visibility == View.VISIBLE) {
                    container.visibility = View.GONE
                }
            }

            override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                // A null error code is ignored entirely: the container keeps its visibility and
                // nothing is logged.
                if (errorCode != null) {
                    if (hideWhenFailed) {
                        container.visibility = View.GONE
                    }
                    Log.d(TAG, "onBannerFailed($adName), ${errorCode.intCode} : $errorCode")
                    if (!banner.isDebugOrTest) {
                        FirebaseAnalytics.getInstance(activity).logEvent("mopub_banner_failed", bundleOf("ad_unit" to adName, "error" to errorCode.name ))
                    }
                }
            }

            override fun onBannerClicked(banner: MoPubView?) {
                Log.d(TAG, "onBannerClicked($adName)")
                if (!banner.isDebugOrTest) {
                    FirebaseAnalytics.getInstance(activity).logEvent("mopub_banner_clicked", null)
                }
            }

            override fun onBannerExpanded(banner: MoPubView?) {
                Log.d(TAG, "onBannerExpanded($adName)")

            }

            override fun onBannerCollapsed(banner: MoPubView?) {
                Log.d(TAG, "onBannerCollapsed($adName)")

            }
        })
        // The local extras carry the name, unit id, container, view and adSize.toInt() height with
        // this view. The loadBannerAd version leaves out the container.
        mopubView.setLocalExtras(mapOf("banner_name" to adName, "banner_unit_id" to adUnitId, "banner_container" to container, "banner_view" to mopubView, "banner_height" to adSize.toInt() ))
        mopubView.loadAd(adSize)
        Log.d(TAG, "Banner added, Ad units = ${adUnits.keys}")
        return mopubView
    }

    /**
     * Unlike createAdView, it adds the view to no container and leaves visibility alone. The
     * detached view is returned for onLoaded or a later showBannerAd to place.
     */
    fun loadBannerAd(context: Activity, adName: String, adUnitId: String, bannerHeight: Int, keywords:String = "", onLoaded: ((View) -> Unit)? = null ) : View {
        Log.d(TAG, "Load banner height : $bannerHeight")
        val mopubView = MoPubView( context )
        // The size comes from bannerHeight through the SDK's valueOf. The same size is used for
        // the view, for loadAd, and beside the raw height in the extras.
        val adSize = MoPubView.MoPubAdSize.valueOf(bannerHeight)
        mopubView.setAdUnitId(adUnitId)
        mopubView.setAdSize(adSize)
        adUnits[adName] = AdUnit(adUnitId, adUnitId, "", mopubView)

        if(!keywords.isNullOrBlank()) {
            mopubView.setKeywords(keywords)
        }
        mopubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                Log.d(TAG, "onBannerLoaded($adName)")
                if (!banner.isDebugOrTest) {
                    FirebaseAnalytics.getInstance(context).logEvent("mopub_banner_loaded", bundleOf("ad_unit" to adName))
                }
                adUnits[adName]?.loaded = true
                // onLoaded receives the loaded view so the caller can place it. Because the
                // listener stays attached, it also runs on every later load of the same view.
                if (onLoaded != null) {
                    onLoaded(banner)
                }
            }

            override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                // Failures are only logged; visibility is not changed, since this view has no
                // container of its own.
                if (errorCode != null) {
                    Log.d(TAG, "onBannerFailed($adName), ${errorCode.intCode} : $errorCode")
                    if (!banner.isDebugOrTest) {
                        FirebaseAnalytics.getInstance(context).logEvent("mopub_banner_failed", bundleOf("ad_unit" to adName, "error" to errorCode.name ))
                    }
                }
            }

            override fun onBannerClicked(banner: MoPubView?) {
                Log.d(TAG, "onBannerClicked($adName)")
                if (!banner.isDebugOrTest) {
                    FirebaseAnalytics.getInstance(context).logEvent("mopub_banner_clicked", null)
                }
            }

            override fun onBannerExpanded(banner: MoPubView?) {
                Log.d(TAG, "onBannerExpanded($adName)")

            }

            override fun onBannerCollapsed(banner: MoPubView?) {
                Log.d(TAG, "onBannerCollapsed($adName)")

            }
        }
        mopubView.setLocalExtras(mapOf("banner_name" to adName, "banner_unit_id" to adUnitId, "banner_view" to mopubView, "banner_height" to bannerHeight ))
        mopubView.loadAd(adSize)

        return mopubView
    }

    /**
     * Moves a loaded banner from whatever parent it has into container and shows both. An unknown
     * name, or one not loaded yet, leaves container as it is unless hideWhenUnavailable hides it.
     */
    fun showBannerAd(adName: String, container: ViewGroup, hideWhenUnavailable: Boolean = false) {
        val isAvailable = adUnits[adName]?.loaded ?: false
        Log.d("Ads", "ad unit count = "+adUnits.size)
        if (isAvailable) {
            Log.d("Ads", "Ad $adName avaialable")
            // The cast expects a MoPubView. In the code here, loaded is only set from banner
            // callbacks.
            val adObject = adUnits[adName]!!.adObject as MoPubView
            val adView = adObject.parent
            // A view can have only one parent, so it is detached first; otherwise addView throws.
            if (adView != null) {
                (adView as ViewGroup).removeView(adObject)
            }
            // The layout params are rebuilt from the height the view reports through
            // adSize.toInt(), not from the container.
            container.addView(adObject, getAdLayoutParams( adObject.adSize.toInt() ))
            container.visibility = View.VISIBLE
            adObject.visibility = View.VISIBLE
        } else if (hideWhenUnavailable ) {
            Log.d("Ads", "Ad $adName not avaialable")
            container.visibility = View.GONE
        }
    }

    /**
     * Stops refresh on every banner and medium rectangle in adUnits. resumeAdView turns it back on
     * for all but the HEIGHT_250 views.
     */
    override fun pauseAdView(activity: Activity) {
        Log.d(TAG, "pauseAdView")
        for( mopubItem in adUnits) {
            val item = mopubItem.value
            val moPubView = item.adObject
            if (moPubView is MoPubView) {
                moPubView.setAutorefreshEnabled(false)
            }
        }}

    override fun resumeAdView(activity: Activity) {
        Log.d(TAG, "resumeAdView")
        for( mopubItem in adUnits) {
            val item = mopubItem.value
            val moPubView = item.adObject
            // HEIGHT_250 views stay without autorefresh, matching createMediumRectangleAd. Every
            // other view refreshes again, including createBanner views, which use MATCH_VIEW even
            // at a height of 250.
            if (moPubView is MoPubView && moPubView.adSize != MoPubView.MoPubAdSize.HEIGHT_250) {
                moPubView.setAutorefreshEnabled(true)
            }
        }
    }

    /**
     * Every view and interstitial is destroyed and adUnits is emptied, so later enable, pause or
     * resume calls no longer reach the destroyed objects.
     */
    override fun destroyAdView() {
        Log.d(TAG, "destroyAdView")
        // destroy ads
        for( mopubItem in adUnits) {
            val item = mopubItem.value
            val moPubView = item.adObject
            if (moPubView is MoPubView) {
                moPubView.destroy()
            } else if (moPubView is MoPubInterstitial) {
                moPubView.destroy()
            }
        }
        // The map is cleared after the loop, because removing entries while iterating it would
        // throw.
        adUnits.clear()
        // The global rewarded listener is dropped too, so initRewardedAd must run again before any
        // rewarded callbacks arrive.
        MoPubRewardedAds.setRewardedAdListener(null)
    }

    /**
     * Must run before showRewardedAd or loadRewardedAd, since it sets rewardAdUnitId. It replaces
     * any earlier global listener and starts the first load.
     */
    override fun initRewardedAd(adName: String, adUnitId: String, onRewardEvent: (Int, String) -> Unit) {
        rewardAdUnitId = if (useTestUnit) TEST_UNIT_REWARDED_VIDEO else adUnitId
        rewardEvent = onRewardEvent
        isRewarded = false
        MoPubRewardedAds.setRewardedAdListener(object:
            MoPubRewardedAdListener {
            // Callback methods
            // Called when a rewarded video ad is loaded successfully
            override fun onRewardedAdLoadSuccess(adUnitId: String) {
                Log.d(TAG, "onRewardedVideoLoadSuccess")
            }
            // Called when a rewarded video ad is clicked
            override fun onRewardedAdClicked(adUnitId: String) {
                Log.d(TAG, "onRewardedVideoClicked")
            }
            // Called when a rewarded video ad is closed
            override fun onRewardedAdClosed(adUnitId: String) {
                Log.d(TAG, "onRewardedVideoClosed")
                // When a reward was earned the next ad is not preloaded here; isRewarded is reset
                // by the next initRewardedAd, which loads an ad itself.
                if (!isRewarded) {
                    // Preload the next rewarded ad.
                    loadRewardedAd()
                }
            }
            // Called when a reward has been earned or a judgment is made that the user has received the
            // reward.
            override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
                Log.d(TAG, "onRewardedVideoCompleted")
                // Set before the caller's callback, so a close that follows skips the preload.
                isRewarded = true

                val amount = reward.getAmount()
                val label = reward.getLabel()
                // The captured onRewardEvent is called here rather than rewardEvent, so changing
                // rewardEvent later does not affect this listener.
                onRewardEvent( amount, label )
            }

            // Called if a rewarded video ad successfully began playback
            override fun onRewardedAdStarted(adUnitId: String) {
                Log.d(TAG, "onRewardedVideoStarted")
            }
            // Called if a rewarded video ad failed to load
            override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
                Log.d(TAG, "onRewardedVideoLoadFailure(${errorCode.intCode}) : $errorCode")
            }
            // Called if a rewarded video ad failed during playback
            override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
                Log.d(TAG, "onRewardedVideoPlaybackError(${errorCode.intCode}) : $errorCode")
            }
        })
        loadRewardedAd()
    }

    override fun showRewardedAd(): Boolean {
        // When no ad is ready for rewardAdUnitId, this returns false without starting a load; the
        // caller decides whether to call loadRewardedAd.
        if (MoPubRewardedAds.hasRewardedAd(rewardAdUnitId)) {
            MoPubRewardedAds.showRewardedAd(rewardAdUnitId)
            return true
        }
        return false
    }

    override fun loadRewardedAd() {
        // Load the reward ad here
        MoPubRewardedAds.loadRewardedAd(rewardAdUnitId)
    }

    /**
     * An extension on a nullable view. A null view yields false even in a DEBUG build, so a
     * failure or click reported with a null banner is still sent to analytics.
     */
    val MoPubView?.isDebugOrTest : Boolean get() {
        if (this != null) {
            val isTesting = this.testing

            if (BuildConfig.DEBUG || isTesting ) {
                // it's debug or test device, avoid log event
                return true
            }
        }
        return false
    }

    /**
     * Stores testMode before anything reads useTestUnit, so create calls made after this use the
     * sample units in debug builds.
     */
    override fun initialize(context: Activity, appKey: String, testMode: Boolean, onInitialized: () -> Unit ) {

        Log.d(TAG, "Initialize MoPub")

        // The object name is needed because the testMode parameter shadows the property.
        MoPubNetwork.testMode = testMode

        val sdkConfig = SdkConfiguration.Builder(appKey)
        sdkConfig.withLegitimateInterestAllowed(false)

        // log only important information
        sdkConfig.withLogLevel(MoPubLog.LogLevel.INFO)

        // The Audience Network and AppLovin SDKs are started before MoPub itself; this code does
        // not wait for them to finish.
        AudienceNetworkAds.initialize(context);
        AppLovinSdk.initializeSdk(context);

        MoPub.initializeSdk(context, sdkConfig.build()) {
            Log.d(TAG, "MoPub initialize finished")

            // onInitialized runs before the consent check, so callers may create ads while the
            // consent dialog is still loading or showing.
            onInitialized()

            // for requesting personalized ads in the European Economic Area (EEA).
            MoPub.getPersonalInformationManager()?.let { manager ->
                if (manager.shouldShowConsentDialog()) {
                    // show GDPR dialog
                    manager.loadConsentDialog(object : ConsentDialogListener {
                        // The dialog is shown only once it has loaded. If loading fails, only an
                        // analytics event is sent and nothing is retried.
                        override fun onConsentDialogLoaded() {
                            FirebaseAnalytics.getInstance(context).logEvent("consent_dialog_show", null)
                            manager.showConsentDialog()
                        }

                        override fun onConsentDialogLoadFailed(moPubErrorCode: MoPubErrorCode) {
                            FirebaseAnalytics.getInstance(context).logEvent("consent_dialog_load_failed", null)
                        }
                    })
                }
            }
        }

    }
}
