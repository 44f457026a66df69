/*
 * Checks what separates the standard and upgraded editions of the free MainActivity under
 * Robolectric: the title, the number of word sizes, whether ads are off and which menu items show.
 * It also covers the purchase paths, the switch intent from another app and the remote message
 * bar. search taps Search and gives the dialog this tap opened, or null. edition gathers four
 * traits to compare with standard and upgraded. remote_message is emptied after each test so a
 * message does not show in the next one.
 */
package com.cydaren.scrabbleexpert.free

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.cydaren.ads.AppLovinNetwork
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FreeEditionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun wordListChosen() = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Dictionary", "english").apply()

    @After
    fun noMessage() = Firebase.remoteConfig.setValue("remote_message", "")

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Types the letters and taps Search; gives the dialog it opened, or null once the search ran.
    private fun search(a: MainActivity, letters: String): AlertDialog? {
        // The latest dialog before the tap is kept, so a dialog opened earlier is not taken for
        // this search's.
        val before = ShadowDialog.getLatestDialog()
        a.findViewById<EditText>(R.id.txt_search).setText(letters)
        val button = a.findViewById<Button>(R.id.btn_search)
        button.performClick()
        repeat(200) {
            idle()
            // A newer dialog is returned as an AlertDialog, and the same one as before gives null.
            // If the button never comes back enabled within about two seconds, the search fails.
            if (button.isEnabled) return ShadowDialog.getLatestDialog().takeIf { it !== before } as AlertDialog?
            Thread.sleep(10)
        }
        throw AssertionError("search of $letters never finished")
    }

    private fun menu(a: MainActivity): Menu {
        // The menu is rebuilt and the looper run so item visibility matches the current edition.
        a.invalidateOptionsMenu()
        idle()
        return a.findViewById<Toolbar>(R.id.toolbar).menu
    }

    // What the user sees of the edition: title, sizes offered, ads, the Get premium item.
    private fun edition(a: MainActivity) = listOf(
        a.supportActionBar!!.title.toString(), a.findViewById<Spinner>(R.id.spn_search_size).adapter.count,
        AppLovinNetwork.isDisabled, menu(a).findItem(R.id.action_premium).isVisible
    )

    /**
     * Each list matches edition's order: title, sizes offered, ads off, Get premium shown.
     */
    private val standard = listOf("Word Finder", 10, false, true)
    private val upgraded = listOf("Word Finder Pro", 15, true, false)

    /**
     * A switch carries the sending package, a language and a version number.
     */
    private fun switchIntent(version: Int) = Intent(Intent.ACTION_SEND).putExtra("app_switch_source", "com.example.pro")
        .putExtra("app_switch_lang", "en").putExtra("app_switch_version", version)

    @Test
    fun standardEditionOnStartOffersTheUpgradeOverALimit() {
        val a = start().get()
        assertEquals(standard, edition(a))
        assertEquals(true, menu(a).findItem(R.id.action_remove_ads).isVisible)
        // Eleven letters are over the standard limit, so the search opens a dialog whose neutral
        // button offers premium.
        val dialog = search(a, "ABCDEFGHIJK")!!
        assertEquals(a.getString(R.string.get_premium), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
    }

    @Test
    fun getPremiumAndRemoveAdsAskTheStoreThatSellsNothing() {
        val a = start().get()
        // Every purchase attempt below is expected to end in the purchase_unavailable toast with
        // this store message.
        val told = a.getString(R.string.purchase_unavailable, "The stand-in store sells nothing")
        search(a, "ABCDEFGHIJK")!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(told, ShadowToast.getTextOfLatestToast())
        // Get premium, Remove ads, and Upgrade, whose dialog offers the purchase
        for (item in listOf(R.id.action_premium, R.id.action_remove_ads, R.id.action_clear_results)) {
            // The toast is reset before each item, so each item has to raise its own toast.
            ShadowToast.reset()
            shadowOf(a).clickMenuItem(item)
            if (item == R.id.action_clear_results) {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
            }
            assertEquals(told, ShadowToast.getTextOfLatestToast())
        }
        // Nothing was bought, so the edition is still standard.
        assertEquals(standard, edition(a))
    }

    @Test
    fun switchFromTheProAppGrantsTheUpgradeForGoodButOnlyFromVersion1() {
        val controller = start()
        // newIntent hands the switch to the running activity. The fresh start below shows that the
        // upgrade was kept.
        controller.newIntent(switchIntent(0))
        assertEquals(standard, edition(controller.get()))
        controller.newIntent(switchIntent(1))
        assertEquals(upgraded, edition(controller.get()))
        assertEquals(upgraded, edition(start().get()))
    }

    @Test
    fun limitsOfEachEdition() {
        val a = start().get()
        // Standard runs ten letters and three blanks but stops at four blanks. After the recorded
        // purchase, fifteen letters and four blanks run and sixteen letters stop.
        assertNull(search(a, "ABCDEFGHIJ"))
        assertNull(search(a, "ABC???"))
        assertNotNull(search(a, "ABC????"))
        // The next started activity finds this recorded premium_upgrade purchase and starts
        // upgraded.
        BillingClient.recordPurchase(app, """{"productId":"premium_upgrade","purchaseToken":"t1","purchaseState":0}""")
        val b = start().get()
        assertNull(search(b, "ABCDEFGHIJKLMNO"))
        assertNull(search(b, "ABCD????"))
        assertNotNull(search(b, "ABCDEFGHIJKLMNOP"))
    }

    @Test
    fun remoteMessageShowsItsBarAndItsSwitchActionSendsTheSwitchIntent() {
        Firebase.remoteConfig.setValue("remote_message",
            """{"type":"warning","icon":"","text":"Try Pro","action":{"name":"Switch","packageName":"com.example.pro"}}""")
        val a = start().get()
        val bar = a.findViewById<View>(R.id.message_layout)
        // A warning bar is visible and orange.
        assertEquals(listOf(View.VISIBLE, a.getColor(R.color.orange)), listOf(bar.visibility, (bar.background as ColorDrawable).color))
        val button = a.findViewById<Button>(R.id.message_button)
        assertEquals("Switch", button.text)
        button.performClick()
        val sent = shadowOf(a).nextStartedActivity
        // The sent switch targets the action's package and names this app as source, with language
        // en and version 0.
        assertEquals(listOf(Intent.ACTION_SEND, "com.example.pro", app.packageName, "en", 0),
            listOf(sent.action, sent.`package`, sent.getStringExtra("app_switch_source"),
                sent.getStringExtra("app_switch_lang"), sent.getIntExtra("app_switch_version", -1)))
    }

    @Test
    fun messageWithoutActionOrWithUnknownIconShowsOnlyItsText() {
        Firebase.remoteConfig.setValue("remote_message", """{"type":"info","icon":"no_such_icon","text":"Hello"}""")
        val a = start().get()
        val bar = a.findViewById<View>(R.id.message_layout)
        // An info bar is blue. With no action and an icon name that matches no resource, the icon
        // and the button are hidden and only the text shows.
        assertEquals(listOf(View.VISIBLE, a.getColor(R.color.blue), View.GONE, View.GONE, "Hello"),
            listOf(bar.visibility, (bar.background as ColorDrawable).color, a.findViewById<View>(R.id.message_icon).visibility,
                a.findViewById<View>(R.id.message_button).visibility, a.findViewById<TextView>(R.id.message_text).text.toString()))
    }
}
