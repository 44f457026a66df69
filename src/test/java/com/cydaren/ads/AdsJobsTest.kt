/*
 * Checks the free edition's ad code under Robolectric. It covers which slot the banner lands in,
 * as chosen by the SX_AD_BANNER_POSITION Remote Config value, and how banners follow pause, resume
 * and disabling. It also covers the definition screen's ad, the rewarded video's grant and expiry,
 * the release of every ad unit, and the consent menu item. AppLovinNetwork's shared state is reset
 * before each test, and the consent geography and banner position are reset after it, because all
 * of them outlive one activity.
 */
package com.cydaren.ads

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.free.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wordnik.DefinitionServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdsJobsTest {
    /**
     * These are the consent flow settings of the AppLovin SDK for the test application; the debug
     * geography set here decides whether the consent item shows.
     */
    private val flow get() = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).settings.termsAndPrivacyPolicyFlowSettings

    @Before
    fun reset() {
        AppLovinNetwork.isDisabled = false
        // adUnits is shared, so units left by an earlier test are dropped.
        AppLovinNetwork.adUnits.clear()
    }

    @After
    fun restore() {
        flow.debugUserGeography = ConsentFlowUserGeography.UNKNOWN
        // Restores position 4, which is outside 1 to 3 and so selects the bottom slot, for later
        // tests.
        Firebase.remoteConfig.setValue("SX_AD_BANNER_POSITION", "4")
    }

    /**
     * The position is set inside also, before setup, so onCreate reads it; the default of 3 puts
     * the banner in the third slot.
     */
    private fun start(position: String = "3") = Robolectric.buildActivity(MainActivity::class.java).also {
        Firebase.remoteConfig.setValue("SX_AD_BANNER_POSITION", position)
    }.setup()

    private fun slot(a: MainActivity, id: Int) = a.findViewById<LinearLayout>(id)

    private fun showVideo(a: MainActivity) {
        // Opens the free upgrade dialog, whose negative button plays the video.
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_free_upgrade))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bannerShowsInItsSlotPausesResumesAndGoesWithAds() {
        val c = start("2")
        val slot = slot(c.get(), R.id.ad_layout2)
        // Position 2 puts a MaxAdView first in the second slot.
        assertTrue(slot.getChildAt(0) is MaxAdView && slot.isShown)
        c.pause()
        // A paused screen hides its banner slot.
        assertEquals(View.GONE, slot.visibility)
        c.resume()
        assertTrue(slot.isShown)
        AppLovinNetwork.disableAds()
        // Disabling ads hides the slot, and a later resume does not show it again.
        assertEquals(View.GONE, slot.visibility)
        AppLovinNetwork.resumeAdView(c.get())
        assertEquals(View.GONE, slot.visibility)
    }

    @Test
    fun aNewScreensBannerDestroysTheOneItReplaces() {
        val old = slot(start().get(), R.id.ad_layout3).getChildAt(0) as MaxAdView
        start()
        // Starting a second screen destroys the first screen's banner, leaving that view with no
        // children.
        assertEquals(0, old.childCount)
    }

    @Test
    fun bannerPositionOutsideOneToThreeUsesTheBottomSlot() {
        // 7 is outside 1 to 3, so the banner goes to slot 4 and slots 1 to 3 stay empty.
        val a = start("7").get()
        assertTrue(slot(a, R.id.ad_layout4).getChildAt(0) is MaxAdView)
        assertEquals(0, slot(a, R.id.ad_layout1).childCount + slot(a, R.id.ad_layout2).childCount + slot(a, R.id.ad_layout3).childCount)
    }

    @Test
    fun definitionScreenGetsTheDefinitionAdUntilAdsAreDisabled() {
        start()
        // The static URL is saved so it can be put back, because later tests read the same field.
        val url = DefinitionActivity.word_api_url
        val server = DefinitionServer.start(0) // the local definitions stand-in: no lookup leaves the machine
        DefinitionActivity.word_api_url = "http://127.0.0.1:${server.port}/v4/word.json/{word}/definitions"
        val intent = Intent().putExtra("word", "cat")
        val d = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get()
        val ad = d.findViewById<LinearLayout>(R.id.definition_ad_layout).getChildAt(0) as MaxAdView
        // The banner uses the Definition unit id from the app's raw ads config.
        assertEquals(AdsConfig.fromRawResource(d).getAdUnit("Definition")!!.id, ad.adUnitId)
        AppLovinNetwork.disableAds()
        val d2 = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get()
        // The URL and the server are cleaned up before the last check.
        DefinitionActivity.word_api_url = url
        server.stop()
        assertEquals(View.GONE, d2.findViewById<LinearLayout>(R.id.definition_ad_layout).visibility)
    }

    @Test
    fun watchedVideoGrantsProLimitsForItsDaysThenExpires() {
        val a = start().get()
        val sizes = a.findViewById<Spinner>(R.id.spn_search_size).adapter.count
        showVideo(a)
        // With no video loaded, choosing the video only shows a toast.
        assertEquals("Video is not ready", ShadowToast.getTextOfLatestToast())

        (AppLovinNetwork.adUnits["Rewarded"]!!.adObject as MaxRewardedAd).makeReady(3, "day")
        // Once the rewarded unit is ready with a 3-day reward, the second try grants it.
        showVideo(a)
        assertEquals(RewardStatus.REWARDED, AppLovinNetwork.checkVideoRewardedStatus(a))
        // The reward enlarges the size spinner's list and hides the banner in slot 3.
        assertTrue(a.findViewById<Spinner>(R.id.spn_search_size).adapter.count > sizes)
        assertEquals(View.GONE, slot(a, R.id.ad_layout3).visibility)

        // After the forced expiry, the next screen has no reward and the original number of sizes,
        // and it opens a dialog offering the video again.
        AppLovinNetwork.makeRewardedExpire(a)
        val b = start().get()
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(b))
        assertEquals(sizes, b.findViewById<Spinner>(R.id.spn_search_size).adapter.count)
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.isShowing)
        assertEquals(b.getString(R.string.reward_info_new2), ask.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun destroyReleasesTheRewardedVideoAndEveryUnit() {
        showVideo(start().get())
        val video = AppLovinNetwork.adUnits["Rewarded"]!!.adObject as MaxRewardedAd
        video.makeReady(1, "day")
        AppLovinNetwork.destroyAdView()
        // Destroying releases the ready video and empties adUnits.
        assertFalse(video.isReady)
        assertTrue(AppLovinNetwork.adUnits.isEmpty())
    }

    @Test
    fun consentItemShowsOnlyForGdprUsersAndOpensTheConsentUi() {
        // Creates and prepares a menu the way the framework would, then finds the consent item.
        fun consentItem(a: MainActivity) = RoboMenu(a).also { a.onCreateOptionsMenu(it); a.onPrepareOptionsMenu(it) }
            .findItem(R.id.action_consent)
        // With the UNKNOWN geography that the After step sets, the item is hidden.
        assertFalse(consentItem(start().get()).isVisible)

        // The GDPR geography makes the item visible, and choosing it opens a platform AlertDialog.
        flow.debugUserGeography = ConsentFlowUserGeography.GDPR
        val a = start().get()
        val item = consentItem(a)
        assertTrue(item.isVisible)
        a.onOptionsItemSelected(item)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
