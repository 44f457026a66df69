/*
 * Reads ad unit definitions from an XML resource, starts the ad network with the app id found
 * there, and then builds banner, interstitial, medium rectangle and rewarded ads by looking units
 * up by name, with "Test" put in front of the name in test mode. Interstitials are gated by a
 * display frequency taken from Firebase Remote Config or the XML, enforced through call counts and
 * last-show times kept in the default shared preferences. Rewards are saved under rewarded_<name>_
 * preference keys, and the companion functions read those keys to tell whether a reward is still
 * running. Construction order matters: the XML is parsed in init before the network is
 * initialized, so the app id and test flag are already set.
 */
package com.cydaren.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class AdsHelper(
    private val mContext: Activity,
    private val mDebugMode: Boolean,
    var onInitialized: (AdsHelper) -> Unit
) {

  /**
   * Every ad call is passed to this network object, and its xmlTag picks which section of the XML
   * is read.
   */
  private var adNetwork: AdNetwork = MoPubNetwork

  var network = ""
  var isAdsDisabled = false
  private var mAppId = ""
  /**
   * Keyed by each ad's name attribute, so a later ad with the same name replaces the earlier one;
   * test units sit under "Test" plus the name.
   */
  private val mAdUnits = mutableMapOf<String, AdUnit>()
  fun interface AdRewardedEvent {
    fun onRewarded(amount: Int, type: String)
  }


  private var mBannerContainer: LinearLayout? = null
  private var mTestMode = false
  private var mRewardEvent: (Int, String) -> Unit = { _, _ -> }

  /**
   * Returns the text before the first hyphen, so "home-top" gives "home"; a label with no hyphen
   * gives an empty result.
   */
  fun getPlacementFromLabel(label: String): String {
    var result = ""
    if (label.contains("-")) {
      result = label.substring(0, label.indexOf("-"))
    }
    return result
  }

  fun getSettings(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(mContext)
  }

  fun enableAllAds() {
    isAdsDisabled = false
    adNetwork.enableAds()
  }

  /**
   * After this the banner, interstitial and medium rectangle methods return at once; ads that
   * already exist are left to adNetwork.disableAds.
   */
  fun disableAllAds() {
    Log.d(TAG, "Disable all ads")
    adNetwork.disableAds()
    isAdsDisabled = true
  }

  fun pauseAdView(activity: Activity) {
    adNetwork.pauseAdView(activity)
  }

  fun resumeAdView(activity: Activity) {
    adNetwork.resumeAdView(activity)
  }

  fun destroyAdView() {
    adNetwork.destroyAdView()
  }

  /**
   * Expected XML format (the outer tag is the network's xmlTag):
   * <code>
   *     <network app_id="..." test="true">
   *         <ad id="..." name="AdName" frequency="1d" />
   *     </network>
   * </code>
   */
  private fun loadAdUnitsFromXml() {
    val xml = mContext.resources.getXml(R.xml.ads)
    try {
      Log.d(TAG, "Load ${adNetwork.xmlTag} from xml")
      var flag = false
      // Walks parser events until the end of the document or the end tag of the network section,
      // so ad elements after that closing tag are never read.
      loop@ while (true) {
        if (xml.eventType == XmlPullParser.START_TAG) {
          // Only an exact, case-sensitive match of the tag opens the section for ad elements,
          // while the attributes below are read on a case-insensitive match.
          if (xml.name == adNetwork.xmlTag) {
            flag = true
          }
          if (xml.name.lowercase(
              Locale.ROOT) == adNetwork.xmlTag.lowercase(Locale.ROOT)) {
            // A missing test attribute counts as false.
            mTestMode =
                "true".equals(xml.getAttributeValue(null, "test"), ignoreCase = true)
            val appId = xml.getAttributeValue(null, "app_id")
            Log.d(TAG, "Load ad units: app_id = $appId")
            // Without an app_id attribute, mAppId keeps its previous value.
            if (appId != null) {
              mAppId = appId
            }
          } else if (xml.name.lowercase(
              Locale.ROOT) == "ad" && flag) {
            val id = xml.getAttributeValue(null, "id")
            val name = xml.getAttributeValue(null, "name")
            val frequency = xml.getAttributeValue(null, "frequency") ?: ""
            mAdUnits[name] = AdUnit(id, name, frequency)
          }
        }
        xml.next()
        if (xml.eventType == XmlPullParser.END_DOCUMENT) {
          break
        }
        if (xml.eventType != XmlPullParser.END_TAG || xml.name != adNetwork.xmlTag) {
          continue
        }
        break
      }
    } catch (e: XmlPullParserException) {
      Log.w(TAG, "Load ad units failed: ${e.message}")
      e.printStackTrace()
    } catch (e: IOException) {
      Log.w(TAG, e.message)
      e.printStackTrace()
    } finally {
      xml.close()
    }
  }

  /**
   * The XML must be loaded first, since isTestMode reads mTestMode and initialize needs mAppId;
   * onInitialized gets this helper once the network reports it is ready.
   */
  init {
    loadAdUnitsFromXml()
    // A companion field shared by every instance, so the most recently built helper sets it.
    ENABLED_AMAZON_TEST_MODE = isTestMode()
    adNetwork.initialize(mContext, mAppId, false) { onInitialized(this@AdsHelper) }

    mRewardEvent = { _, _ -> }
  }

  fun initBannerAd(bannerLayout: LinearLayout, keywords: String = ""): AdsHelper {
    if (isAdsDisabled) {
      return this
    }
    if (bannerLayout.childCount > 0) {
      Log.w(TAG, "Banner ad is already exists, remove it.")
      bannerLayout.removeAllViews()
    }
    if (bannerLayout.visibility == View.GONE) {
      bannerLayout.visibility = View.VISIBLE
    }
    // The container is remembered before the unit lookup, so refreshBannerAd retries in it even
    // when the unit is missing.
    mBannerContainer = bannerLayout
    val adName = if (isTestMode()) "TestBanner" else "Banner"
    val adUnit = mAdUnits[adName]
    if (adUnit == null) {
      Log.w(TAG, "Banner ad unit not found.")
      return this
    }
    adUnit.adObject = adNetwork.createBanner(adName,
        adUnit.id, mContext, bannerLayout, calculateBannerHeight(), keywords)
    return this
  }

  fun initInterstitialAd(name: String, immediatelyShow: Boolean): AdsHelper {
    // The "exit" check ignores case, but the lookup uses the name as given: in test mode "home" is
    // looked up as "Testhome".
    val adName = name.lowercase(Locale.getDefault())
    if (adName == "exit") {
      return this
    }
    if (isAdsDisabled) {
      return this
    }
    val modifiedName = if (isTestMode()) "Test$name" else name
    val adUnit = mAdUnits[modifiedName]
    if (adUnit == null) {
      Log.w(TAG, "Ad unit not found ($modifiedName)")
      return this
    }
    if (isAdAlreadyLoaded(adUnit)) {
      // Here check the ad already initialized or not. If ads already initialized, do nothing.
    } else {
      try {
        val frequency = getAdDisplayFrequency(adUnit)
        // The frequency check also updates the stored call count and last-show time, so each call
        // that reaches it advances the counters; immediatelyShow becomes the skip-first flag.
        if (checkAdFrequency(modifiedName, immediatelyShow, frequency)) {
          Log.d(TAG, "Initialize $modifiedName")
          adUnit.adObject =
              adNetwork.createInterstitial(modifiedName, adUnit.id, mContext)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        Log.e(TAG, "Initialize $modifiedName error: ${e.message}")

      }
    }
    return this
  }

  fun initMediumRectangleAd(adUnitName: String, adLayout: LinearLayout,
      imediatelyShow: Boolean = false, keywords: String = "") {
    if (isAdsDisabled) {
      return
    }
    if (adLayout.childCount > 0) {
      Log.w(TAG, "Banner ad is already exists, remove it.")
      adLayout.removeAllViews()
    }
    val modifiedName = if (isTestMode()) "Test$adUnitName" else adUnitName
    val adUnit = mAdUnits[modifiedName]
    if (adUnit == null) {
      Log.w(TAG, "Medium Rectangle Ad unit not found ($modifiedName).")
      return
    }
    // The layout has already been cleared above, so when this Remote Config switch is off the
    // layout is left empty.
    if (getUseMoPubMediation()) {
      adUnit.adObject = adNetwork.createMediumRectangleAd(modifiedName,
          adUnit.id,
          mContext,
          adLayout,
          imediatelyShow, keywords)
    }
  }

  /**
   * The name is used as given, with no test prefix and no disabled check; the reward is saved
   * before rewardEvent runs, so a status check made inside it already sees the new values.
   */
  fun initRewardedAd(adName: String, rewardEvent: (Int, String) -> Unit) {
    val adUnit = mAdUnits[adName]
    if (adUnit != null) {
      adNetwork.initRewardedAd(adUnit.name, adUnit.id, fun (amount: Int, type: String) {
        saveRewarded(adName, amount, type)
        rewardEvent(amount, type)
      })
    }
  }

  fun showInterstitialAd(name: String) {
    val adName = name.lowercase(Locale.getDefault())
    if (adName == "exit") {
      return
    }
    if (isAdsDisabled) {
      return
    }
    val fullName = if (isTestMode()) "Test$name" else name
    val adUnit = mAdUnits[fullName]
    if (adUnit != null) {
      adUnit.adObject
    }
  }

  /**
   * The Remote Config key is built from the uppercased name, so "Testhome" reads
   * ADS_DISP_FREQ_TESTHOME; a bare number becomes days, so "3" turns into "3d".
   */
  private fun getAdDisplayFrequency(adUnit: AdUnit): String {
    val mRemoteConfig = Firebase.remoteConfig
    val adNameUppercase = adUnit.name.uppercase(Locale.getDefault())
    val configKey = "ADS_DISP_FREQ_$adNameUppercase"
    var result = mRemoteConfig.getString(configKey)
    Log.d(TAG, "REMOTE:$configKey=$result")
    if (result.isEmpty()) {
      result = adUnit.frequency
    }
    return if (TextUtils.isDigitsOnly(result)) "${result}d" else result
  }

  // Frequency is a number followed by a unit: m, h or d for a time interval, t for every n-th call.
  private fun checkAdFrequency(adName: String, firstAfterInstall: Boolean,
      frequency: String): Boolean {
    // The last character is the unit and the rest the number. With "3t" the ad shows on calls 3,
    // 6, 9 and so on; with "2h" it shows once two hours have passed since the last show; an
    // unknown unit uses two days.
    val freq = frequency.lowercase(Locale.getDefault())
    val sp = PreferenceManager.getDefaultSharedPreferences(mContext)
    val lastShowVal = sp.getLong("${adName}_LASTSHOW", 0L)
    // The stored count plus one, so the very first call is 1.
    val callCount = sp.getInt("${adName}_CALL_COUNT", 0) + 1
    Log.d(TAG, String.format("Check $adName (frequency=%s, call count=%d, last show=%s)",
        freq, callCount, SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(lastShowVal)))
    var show = false
    if (TextUtils.isEmpty(freq)) {
      show = true
    } else {
      val value = freq.substring(0, freq.length - 1).toInt()
      val unit = freq[freq.length - 1]
      // Time spans are in milliseconds, as a Long so that 25 days or more don't overflow: "2h" is
      // 2 * 60 * 60 * 1000 = 7,200,000.
      val interval = if (unit == 'd') {
        value * 24L * 60 * 60 * 1000
      } else if (unit == 'h') {
        value * 60L * 60 * 1000
      } else if (unit == 'm') {
        value * 60L * 1000
      } else if (unit == 't') {
        // A count below 1 is raised to 1, so "0t" shows on every call.
        if (value < 1) 1L else value.toLong()
      } else {
        2 * 24L * 60 * 60 * 1000
      }
      val isTrigger = (callCount % interval == 0L)

      // The call count is saved on every call, the triggering one too.
      AppSettings.write(mContext, "${adName}_CALL_COUNT", callCount)
      val current = System.currentTimeMillis()
      // With no stored last show time, the time span counts from now, so the first check does not
      // show the ad and records now as its start.
      val lastShow = if (lastShowVal == 0L) current else lastShowVal
      if (unit == 't') {
        // Only the very first call is skipped, and only when the caller asked for that.
        show = if (callCount == 1 && firstAfterInstall) {
          Log.d(TAG, "Skip first")
          false
        } else {
          isTrigger
        }
      } else {
        // For time units the skipped first call also starts the time span from now.
        if (callCount == 1 && firstAfterInstall) {
          writeSettings("${adName}_LASTSHOW", System.currentTimeMillis())
          show = false
          Log.d(TAG, "Skip first")
        } else if (lastShow + interval > current) {
          if (lastShowVal == 0L) writeSettings("${adName}_LASTSHOW", current)
          show = false
        } else {
          writeSettings("${adName}_LASTSHOW", current)
          show = true
        }
      }
    }
    return show
  }

  /**
   * Both the XML test attribute and the constructor's debug flag must be true.
   */
  fun isTestMode(): Boolean {
    return mTestMode && mDebugMode
  }

  private fun isAdAlreadyLoaded(adUnit: AdUnit?): Boolean {
    val result = false
    if (adUnit != null) {
      adUnit.adObject
    }
    return result
  }

  /**
   * Saves the start time, the amount, which checkVideoRewardedStatus reads as a number of days,
   * and the type, with "day" for a blank one; apply writes in the background.
   */
  fun saveRewarded(adName: String, amount: Int, type: String) {
    Log.d(TAG, "RewardedAd > saveRewarded")
    val edit = w8.i_2(mContext, getSettings()).edit()
    edit.putLong("rewarded_" + adName + "_start", System.currentTimeMillis())
    edit.putInt("rewarded_" + adName + "_amount", amount)
    edit.putString("rewarded_" + adName + "_type", type.ifBlank { "day" })
    edit.apply()
  }

  fun showRewardedAd(adName: String): Boolean {
    Log.d(TAG, "RewardedAd > show reward video")
    return adNetwork.showRewardedAd()
  }

  private fun loadRewardedAd(adName: String) {
    val adUnit = mAdUnits[adName]
    if (adUnit != null) {
      adNetwork.loadRewardedAd()
    } else {
      Log.w(TAG, "Cannot find rewarded ad configuration in ads.xml")
    }
  }

  /**
   * The banner is rebuilt with default keywords, so keywords from the earlier call are not kept.
   */
  fun refreshBannerAd() {
    if (isAdsDisabled) {
      return
    }
    mBannerContainer?.let { initBannerAd(it) }
  }

  private fun getAdUnitId(name: String): String {
    var adUnitId = ""
    // Falls back to the plain name when test mode has no test unit, and returns an empty id when
    // neither exists.
    if (isTestMode() && mAdUnits.containsKey("Test$name")) {
      adUnitId = mAdUnits["Test$name"]!!.id
    } else if (mAdUnits.containsKey(name)) {
      adUnitId = mAdUnits[name]!!.id
    }
    return adUnitId
  }

  private fun getUseMoPubMediation(): Boolean {
    var result = true
    val mRemoteConfig = Firebase.remoteConfig
    val value = mRemoteConfig.getString("USE_MOPUB_MEDIATION")
    if (value.isBlank()) {
      Log.d(TAG,
          "Cannot retrieve USE_MOPUB_MEDIATION from RemoteConfig, set to true"
      )
    } else {
      // toBoolean is true only for "true" in any case, so values such as "1" or "yes" turn it off;
      // a blank value keeps it on.
      result = value.toBoolean()
    }
    return result
  }

  fun writeSettings(key: String, value: String) {
    val editor = getSettings().edit()
    editor.putString(key, value)
    // commit writes at once, unlike the apply used for reward data.
    editor.commit()
  }

  fun readSettings(key: String, defaultValue: Int): Int {
    return getSettings().getInt(key, defaultValue)
  }

  fun readSettings(key: String, defaultValue: Long): Long {
    return getSettings().getLong(key, defaultValue)
  }

  fun writeSettings(key: String, value: Long) {
    val editor = getSettings().edit()
    editor.putLong(key, value)
    editor.commit()
  }

  fun writeSettings(key: String, value: Int) {
    val editor = getSettings().edit()
    editor.putInt(key, value)
    editor.commit()
  }

  fun toast(msg: String) {
    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
  }

  fun launchMediationTestSuite(context: Context) {
  }

  companion object {
    const val TAG = "AdsHelper"
    var TEST_DEVICE = "NONE"
    var ENABLED_AMAZON_TEST_MODE = false
    /**
     * The stored amount is a number of days added to the start time: saved two days ago with
     * amount 3 gives REWARDED, and after three days EXPIRED; an amount of 0 or none gives NONE.
     */
    fun checkVideoRewardedStatus(context: Context, adName: String): RewardStatus {
      var result = RewardStatus.NONE
      val sp = PreferenceManager.getDefaultSharedPreferences(context)
      val prefs = w8.i_2(context, sp)
      val expire = prefs.getInt("rewarded_" + adName + "_amount", 0)
      if (expire > 0) {
        val start = prefs.getLong("rewarded_" + adName + "_start", 0)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = start
        calendar.add(Calendar.DATE, expire)
        result = if (calendar.after(Calendar.getInstance())) {
          RewardStatus.REWARDED
        } else {
          RewardStatus.EXPIRED
        }
      }
      return result
    }

    /**
     * Removing amount and start makes the status NONE; the type key is left in place.
     */
    fun clearRewardedInfo(context: Context, adName: String) {
      val sp = PreferenceManager.getDefaultSharedPreferences(context)
      val edit = w8.i_2(context, sp).edit()
      edit.remove("rewarded_" + adName + "_amount")
      edit.remove("rewarded_" + adName + "_start")
      edit.apply()
    }

    /**
     * A start of 0 puts start plus the days in the past, so the status reads EXPIRED rather than
     * NONE while the amount stays above zero.
     */
    fun makeRewardedExpire(context: Context, adName: String) {
      val sp = PreferenceManager.getDefaultSharedPreferences(context)
      val edit = w8.i_2(context, sp).edit()
      edit.putLong("rewarded_" + adName + "_start", 0)
      edit.apply()
    }

    fun initApplication(app: Application) {
    }
  }
}
