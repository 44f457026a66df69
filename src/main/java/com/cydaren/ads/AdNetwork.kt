/*
 * Provides a shared base for an ad network: subclasses implement loading and showing of banners,
 * medium rectangles, interstitials and rewarded ads, while this base looks up ad units by name in
 * a config, shows or hides ad views, and tracks rewards. Callers run initialize first, which loads
 * the config and hands control to the subclass's protected initialize, whose completion reaches
 * the caller through a wrapped callback. The init*Ad methods then look each ad name up in that
 * config and pass its unit id to the abstract create methods. adUnits holds per-unit state that
 * disableAds and enableAds walk to toggle views, and earned rewards are stored in preferences that
 * checkVideoRewardedStatus reads back to decide whether a day-based reward is still active.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.preference.PreferenceManager

import com.applovin.mediation.ads.MaxAdView

import java.util.Calendar
import java.util.Locale

import q1.KeyProvider
import q1.SecurePreferences

/**
* Base class for ad networks.
*/
abstract class AdNetwork {
    open val TAG = "AdNetwork"

    /**
     * Per-unit state kept in adUnits; adObject holds whatever the subclass created, and disableAds
     * and enableAds change its visibility only when it is a View.
     */
    data class AdUnit (
        var id: String,
        var name: String,
        var adObject: Any? = null,
        var container: ViewGroup? = null,
        var loaded: Boolean = false,
        var frequency: String = ""
    ) {
        /**
         * Case-insensitive match on the name, so a unit named "MyTestBanner" or "TEST" counts as a
         * test unit; the id is not looked at.
         */
        fun isTest() : Boolean {
            return name.lowercase(Locale.getDefault()).contains("test")
        }
    }

    abstract val xmlTag: String

    abstract val TEST_UNIT_BANNER: String
    abstract val TEST_UNIT_REWARDED_VIDEO: String
    abstract val TEST_UNIT_MEDIUM_REC: String

    /**
     * Stays null until initialize loads it with autoLoadConfig; while it is null, the init*Ad
     * methods create no ad.
     */
    private var adsConfig: AdsConfig? = null

    protected var initialized = false

    /**
     * adUnitFromId searches the values of this map by their id, not by map key.
     */
    val adUnits: MutableMap<String, AdUnit> = mutableMapOf()

    var rewardAdUnitId = ""
    var isRewarded = false
    /**
     * Set by disableAds and cleared by enableAds; initialize also sets it when no config could be
     * loaded. initBannerAd and initMediumRectangleAd do nothing while it is true.
     */
    var isDisabled = false

    // Test units are never used; the stored value is ignored.
    var useTestUnit: Boolean = false
        get() = false
    var testMode: Boolean = false

    val isInitialized get() = initialized

    var rewardEvent: (amount: Int, type: String) -> Unit = { _, _ -> }

    protected abstract fun initialize(context: Activity, appKey: String, isTest: Boolean,
                                      onInitialized: () -> Unit)

    abstract fun createAdView(context: Activity, placement: String, adUnitId: String,
                              container: ViewGroup?, adHeight: Int = -1,
                              adWidth: Int = -1, hideWhenFailed: Boolean = false, keywords: String = "",
                              onLoaded: ((adView: MaxAdView) -> Unit)? = null) : MaxAdView?

    abstract fun createInterstitial(context: Activity, adName: String, adUnitId: String): Any?

    abstract fun initRewardedAd(context: Activity, adName: String, adUnitId: String,
                                onRewardEvent: (amount: Int, type: String) -> Unit)

    abstract fun showRewardedAd(adName: String = "Rewarded"): Boolean

    open fun createBanner(context: Activity, adName: String, adUnitId: String,
                     container: ViewGroup?, bannerHeight: Int, keywords: String):  ViewGroup? {
        return createAdView(context, adName, adUnitId, container, hideWhenFailed = false, keywords = keywords)
    }

    open fun createMediumRectangleAd(context: Activity, adName: String, adUnitId: String,
                        container: ViewGroup? = null, hideWhenFailed: Boolean = false, keywords: String = "",
                        onLoaded: ((adView: MaxAdView) -> Unit)? = null) : ViewGroup? {

        // The positional 250 and 300 fill adHeight and adWidth, so a medium rectangle is requested
        // at 300 wide by 250 high.
        return createAdView(context, adName, adUnitId, container, 250, 300,
                                                            hideWhenFailed, keywords, onLoaded)
    }

    abstract fun refreshBannerAd(context: Activity, adName: String = "Banner")
    abstract fun showMediationDebugger(context: Activity)

    abstract fun pauseAdView(activity: Activity)
    abstract fun resumeAdView(activity: Activity)
    abstract fun destroyAdView()

    abstract fun pauseAd(adName: String)
    abstract fun resumeAd(adName: String)



    // ------------------------------
    // Implement Base Functions
    // ------------------------------


    open fun disableAds() {
        Log.d(TAG, "disableAds (base)")
        isDisabled = true

        // Hides each View ad together with its parent ViewGroup; ad objects that are not Views are
        // left as they are.
        adUnits.forEach { (_, adUnit) ->
            if (adUnit.adObject is View) {
                (adUnit.adObject as View).visibility = View.GONE
                // Try hiding the parent too, if it exists.
                val parent = (adUnit.adObject as View).parent
                if (parent != null && parent is ViewGroup) {
                    parent.visibility = View.GONE
                }
            }
        }
    }

    open fun enableAds() {
        Log.d(TAG, "enableAds (base)")
        isDisabled = false

        // Parents hidden by disableAds are made visible again too.
        adUnits.forEach { (_, adUnit) ->
            if (adUnit.adObject is View) {
                (adUnit.adObject as View).visibility = View.VISIBLE
                ((adUnit.adObject as View).parent as? ViewGroup)?.visibility = View.VISIBLE
            }
        }
    }


    fun initialize(context: Activity, autoLoadConfig: Boolean = true, onInitialized: (adNetwork: AdNetwork) -> Unit) {

        if (!isInitialized) {
            Log.d(TAG, "initialize network mediation")

            if (autoLoadConfig) {
                adsConfig = AdsConfig.fromRemoteConfigOrResource(context)
                adsConfig?.let {config ->
                    // Init AmazonAPS first
                    if (!config.apsAppId.isBlank()) {
                        AmazonAPS.initialize(context, config.apsAppId)
                    }

                    // The caller's callback is wrapped so that it receives this network once the
                    // subclass reports it is ready; the subclass gets the config's appId and
                    // isTest false.
                    initialize(context, config.appId, false) { onInitialized(this) }
                }

                // When no config is returned, the let block is skipped, so the subclass is never
                // started and onInitialized is not called.
                if (adsConfig == null) isDisabled = true
            } else {
                // Without a config, the subclass is started with an empty app key and adsConfig is
                // not loaded here.
                initialize(context, "", false) { onInitialized(this) }
            }

        }
        else {
            // A repeated call does not initialize again; it re-enables ads and calls the callback
            // at once.
            Log.d(TAG, "Network Mediation is already initialized")

            initialized = true
            enableAds()
            onInitialized(this)
        }
    }


    open fun isDebugOrTest(adView: View?) : Boolean {
        return false
    }


    fun initBannerAd(context: Activity, bannerLayout: LinearLayout, adName: String = "Banner", Keywords: String = "") {
        if (!isDisabled) {
            // Clearing old children first keeps a repeated call from stacking banners in the same
            // layout, and a layout hidden earlier is shown again.
            if (bannerLayout.childCount > 0) {
                Log.w(TAG, "Banner ad is already exists, remove it.")
                bannerLayout.removeAllViews()
            }
            if (bannerLayout.visibility == View.GONE) bannerLayout.visibility = View.VISIBLE

            // Look up the ad unit in the loaded config
            adsConfig?.let {config ->
                config.getAdUnit(adName)?.let {adUnitConfig ->
                    // Set ApsSlotId
                    AmazonAPS.setAdSlotId(adUnitConfig.apsSlot)

                    createBanner(context, "Banner", adUnitConfig.id, bannerLayout, calculateBannerHeight(), Keywords)
                }
            }
        }
    }

    fun initMediumRectangleAd(context: Activity, adName: String, adLayout: LinearLayout, hideWhenFailed: Boolean = false,
                              Keywords: String = "") {

        // Unlike initBannerAd, this method does not make the layout visible again.
        if (isDisabled) return

        // Remove Ad view if it's already created.
        if (adLayout.childCount > 0) {
            Log.w(TAG, "MRec ad is already exists, remove it.")
            adLayout.removeAllViews()
        }

        adsConfig?.let {config ->
            config.getAdUnit(adName)?.let {adUnitConfig ->
                // Set ApsSlotId
                AmazonAPS.setAdSlotId(adUnitConfig.apsSlot)

                createMediumRectangleAd(context, adName, adUnitConfig.id, adLayout, hideWhenFailed, Keywords)

            }
        } ?: run {
            // The let chain yields the return value of createMediumRectangleAd, so this branch
            // also runs when the name is missing from the config or that call returns null, not
            // only when adsConfig is null.
            Log.w(TAG, "MRec Ad unit not found ($adName).")
        }
    }

    fun initRewardedAd(context: Activity, adName: String, rewardEvent: (amount: Int, type: String) -> Unit) {

        // The caller's callback is wrapped so that each reward is saved under the caller's adName
        // before it is passed on; a missing config or unknown ad name registers nothing.
        adsConfig?.let { config ->
            config.getAdUnit(adName)?.let { adUnit ->
                initRewardedAd(context, adUnit.name, adUnit.id) { amount, type ->
                    // Store for reuse
                    saveRewarded(context, adName, amount, type)

                    rewardEvent(amount, type)
                }
            }
        }
    }

    // Reward Ads
    fun initRewardedAd(context: Activity, rewardEvent: (amount: Int, type: String) -> Unit) {
        initRewardedAd(context, "Rewarded", rewardEvent)
    }


    /**
     * Stores the current time as the start and an amount that checkVideoRewardedStatus counts in
     * days; for example, amount 0 and a blank type are saved as 1 and "day".
     */
    fun saveRewarded(context: Activity, adName: String, amount: Int, type: String) {
        Log.d(TAG, "saveRewarded, amount = $amount")

        securePrefs(context).edit()
            .putLong("rewarded_${adName}_start", System.currentTimeMillis())
            .putInt("rewarded_${adName}_amount", if(amount == 0) 1 else amount) // at least one day
            .putString("rewarded_${adName}_type", type.ifBlank { "day" }) // set DAY as default
            .apply()
    }

    fun clearRewardedInfo(context: Context, adName: String = "Rewarded") {
        Log.d(TAG, "clearRewardedInfo")

        // With the amount key removed, checkVideoRewardedStatus reads its default of 0 and returns
        // NONE.
        securePrefs(context).edit()
            .putInt("rewarded_${adName}_amount", 0) // set rewarded amount to 0
            .remove("rewarded_${adName}_amount")
            .remove("rewarded_${adName}_start")
            .remove("rewarded_${adName}_type")
            .apply()
    }

    fun makeRewardedExpire(context: Context, adName: String = "Rewarded") {
        Log.d(TAG, "makeRewardedExpire")

        // Only the start is reset to 0 and the amount is kept, so the computed end lands a few
        // days after the epoch and the status becomes EXPIRED rather than NONE.
        securePrefs(context).edit()
            .putLong("rewarded_${adName}_start", 0)
            .apply()
    }

    fun checkVideoRewardedStatus(context: Context, adName: String = "Rewarded"): RewardStatus {
        val prefs = securePrefs(context)
        val rewardedAmt = prefs.getInt("rewarded_${adName}_amount", 0)

        Log.d(TAG, "checkVideoRewardedStatus, rewardedAmt = $rewardedAmt")

        if (rewardedAmt > 0) {
            // There is rewarded, check if not expired!!!
            val rewardedStart = prefs.getLong("rewarded_${adName}_start", 0)

            // Example: amount 3 saved at time T gives an end of T plus 3 calendar days; the result
            // is REWARDED while that end is still later than now, and EXPIRED from the moment now
            // reaches it.
            val cal: Calendar = Calendar.getInstance()
            cal.timeInMillis = rewardedStart
            cal.add(Calendar.DATE, rewardedAmt) // Add rewarded amount in days

            return if(cal.after(Calendar.getInstance())) {
                RewardStatus.REWARDED // Will expire
            } else {
                RewardStatus.EXPIRED // Already expire
            }
        }

        return RewardStatus.NONE // No rewarded
    }



    // --------------------------
    // INTERNAL
    // --------------------------

    fun adUnitFromId(adUnitId: String) : AdUnit {
        // The return inside forEach leaves adUnitFromId itself, so the first unit whose id matches
        // wins; if nothing matches, the scan ends and the exception below is thrown.
        adUnits.forEach{entry ->
            if(entry.value.id == adUnitId)
                return entry.value
        }

        throw NoSuchElementException("No element of the map was transformed to a non-null value.")
    }

    private fun securePrefs(context: Context): SecurePreferences {
        // A new SecurePreferences is built on every call over the default shared preferences and
        // KeyProvider's masterKey, so all reward keys go through this one store.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val masterKey = KeyProvider.getInstance(context).masterKey()
        return SecurePreferences(context, prefs, masterKey)
    }

}
