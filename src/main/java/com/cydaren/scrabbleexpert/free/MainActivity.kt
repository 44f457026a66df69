/*
 * Sets up the free edition's search screen, switching it between a limited, ad-supported mode and
 * an unlocked mode. onCreate applies the limited defaults, then starts UpgradeManagerImpl, whose
 * listener reports a version: version 1 leads to setupProVersion, and any other version leads to
 * onStandardVersion. onStandardVersion initializes the ad network, and its callback places the
 * banner and reads the stored rewarded-video status. setFeatureLimit is the one switch between the
 * two profiles: 10 letters, 3 wildcards and ads on, or 15 letters, 99 wildcards and ads off.
 * Remote messages are shown as an in-screen banner, and a "switch" action sends extras that
 * handleSwitchIntent reads in the receiving app.
 */
package com.cydaren.scrabbleexpert.free

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import billing.UpgradeManagerImpl
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.remoteconfig.remoteConfig
import com.cydaren.ads.AdNetwork
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import com.cydaren.anagram.DefinitionActivity
import common.RemoteMessage
import common.UpgradeManager
import common.dp
import util.message
import util.negativeButton
import util.neutralButton
import util.positiveButton
import util.show
import util.showToast
import common.trackEvent
import java.time.LocalDateTime
import app.search.SearchActivity

class MainActivity : SearchActivity(), DefinitionActivity.OnDefinitionEvent {
    /**
     * Set to true when a reward is granted or the stored status is REWARDED; while true, no reward
     * dialog is offered and the free-upgrade menu item stays hidden.
     */
    private var rewarded = false
    private lateinit var upgradeManager: UpgradeManager
    private val adNetwork = AppLovinNetwork
    /**
     * Gates the reward buttons in message dialogs, the rewarded-status check in initBannerAds and
     * the free-upgrade menu item.
     */
    private var rewardEnabled = true

    /**
     * Passed to initRewardedAd so that the ad network can report a completed video back to
     * onRewardGranted.
     */
    private val rewardCallback: (Int, String) -> Unit = { number, label ->
        this.onRewardGranted(number, label)
    }

    private val onRewardExpired: () -> Unit = { this.onRewardExpiredAction() }

    private fun onStandardVersion() {
        if (isFinishing) {
            return
        }

        // Only runs when maxLetters is 15, the value setFeatureLimit(false) sets, so a standard
        // result after limits were lifted brings back the 10-letter profile.
        if (maxLetters == 15) {
            // Define ActionBar title/logo
            supportActionBar?.apply {
                title = getString(R.string.app_name_display_free)
                setLogo(R.drawable.ic_action_logo)
            }

            // Define wildcard/limit/wordSize
            val packageName = applicationContext.packageName
            // Package names containing french or dutch get 99 wildcards and all others get 3;
            // setFeatureLimit(true) later sets 3 for every package.
            maxWildcards = if (packageName.contains("french") || packageName.contains("dutch")) 99 else 3
            maxLetters = 10
            engine.setMaxWordSize(10)
            setWordSizes(resources.getStringArray(R.array.WordSize))
        }

        // Initialize the ad network, then the banner ad
        adNetwork.initialize(this@MainActivity) { this@MainActivity.initBannerAds(it) }

        // Set event listener
        DefinitionActivity.setOnDefinitionEvent(this@MainActivity)
        // readyCallback refreshes the upgrade state; setupProVersion replaces it with an empty
        // lambda.
        readyCallback = { this.checkUpgrade() }
    }

    @Suppress("SameParameterValue")
    private fun buildMessageDialog(
        message: String,
        isStandard: Boolean,
        isRewardEnabled: Boolean,
        builder: MaterialAlertDialogBuilder
    ) {
        // Standard users get a Get Premium button and, with rewards on, Get Free; upgraded users
        // with rewards on get only Get Pro. Upgraded users with rewards off never reach this
        // builder, because showMessage hands that case to super.
        builder.apply {
            message(message)
            if (isStandard) neutralButton(R.string.get_premium) { dialog -> startUpgrade(dialog) }
            if (isRewardEnabled && isStandard) {
                positiveButton("Get Free") { dialog -> onGetFreeClicked(dialog) }
            } else if (isRewardEnabled) {
                positiveButton("Get Pro") { dialog -> onGetProClicked(dialog) }
            }
        }
    }

    private fun startUpgrade(dialog: DialogInterface) {
        upgradeManager.purchase(this)
    }

    private fun onGetFreeClicked(dialog: DialogInterface) {
        askForRewardedVideo(false)
    }

    private fun onGetProClicked(dialog: DialogInterface) {
        askForRewardedVideo(false)
    }

    /**
     * Does nothing once a reward is held or ads are disabled. The rewarded ad starts loading
     * before the dialog opens, so it may be ready by the time the user taps. force is true only on
     * the expired-reward path and selects the reward_info_new2 text.
     */
    private fun askForRewardedVideo(force: Boolean) {
        if (!rewarded && !adNetwork.isDisabled) {
            Firebase.analytics.logEvent("AskForRewardedVideo", null)
            adNetwork.initRewardedAd(this@MainActivity, rewardCallback)
            val rewardMessageRes = if (force) R.string.reward_info_new2 else R.string.reward_info_new
            MaterialAlertDialogBuilder(this@MainActivity).show { buildRewardDialog(rewardMessageRes, this) }
        }
    }

    private fun buildRewardDialog(messageId: Int, builder: MaterialAlertDialogBuilder) {
        builder.apply {
            setMessage(messageId)
            negativeButton(R.string.show_video_now) { dialog -> showRewardedVideo(dialog) }
            neutralButton(R.string.later) { dialog -> dismissDialog(dialog) }
        }
    }

    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * showRewardedAd returns false when no video is ready, which produces a toast; the dialog is
     * dismissed in both cases.
     */
    private fun showRewardedVideo(dialog: DialogInterface) {
        Firebase.analytics.logEvent("ShowRewardedVideo", null)
        if (!adNetwork.showRewardedAd()) {
            showToast(this, "Video is not ready")
        }
        dialog.dismiss()
    }

    /**
     * Reads the extras written by prepareSwitchIntent in the sending app. It grants an upgrade
     * only when the sender reports version 1 and this app is not already upgraded. The grant label
     * is lang-pro plus the current local time, and true is returned only in that case.
     */
    private fun handleSwitchIntent(intent: Intent): Boolean {
        val action = intent.getStringExtra("app_switch_source")
        if (action != null && action.isNotBlank()) {
            val lang = intent.getStringExtra("app_switch_lang")
            val version = intent.getIntExtra("app_switch_version", 0)
            val versionName = if (version == 1) "pro" else "standard"
            Log.d("Anagram", "Switch from $lang-$versionName")
            trackEvent(this, "app_switch_${lang}_$versionName")
            if (version == 1) {
                if (!upgradeManager.isUpgraded()) {
                    upgradeManager.grantUpgrade("$lang-$versionName-${LocalDateTime.now()}")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Lifts the feature limits at once, without waiting for an upgrade check.
     */
    private fun onRewardGranted(number: Int, label: String) {
        rewarded = true
        Firebase.analytics.logEvent("Rewarded", null)
        setFeatureLimit(false)
        val rewardMessage = getString(R.string.rewarded_congratulation)
        showToast(this, rewardMessage)
    }

    private fun onRewardExpiredAction() {
        setFeatureLimit(true)
    }

    /**
     * true gives 10 letters, 3 wildcards, the WordSize list and ads on; false gives 15 letters, 99
     * wildcards, the WordSizePro list and ads off. The engine word size always follows maxLetters.
     */
    private fun setFeatureLimit(limitFeatures: Boolean) {
        Log.d("Anagram", "setFeatureLimit($limitFeatures)")

        if (limitFeatures) {
            maxLetters = 10
            maxWildcards = 3
            engine.setMaxWordSize(maxLetters)
            setWordSizes(resources.getStringArray(R.array.WordSize))
            adNetwork.enableAds()
        } else {
            maxLetters = 15
            maxWildcards = 99
            engine.setMaxWordSize(maxLetters)
            setWordSizes(resources.getStringArray(R.array.WordSizePro))
            adNetwork.disableAds()
        }
    }

    private fun initBannerAds(network: AdNetwork) {
        // Remote-config values 1 to 3 pick adLayout1 to adLayout3; any other value, such as 0,
        // uses adLayout4.
        val position = Firebase.remoteConfig.getLong("SX_AD_BANNER_POSITION").toInt()

        // Without definitions, the padding around adLayout4 is removed.
        if (!engine.wordList.definitionAvailable) {
            binding.adLayout4.setPadding(0, 0, 0, 0)
        }

        // Define ad position
        when (position) {
            1 -> network.initBannerAd(this@MainActivity, binding.adLayout1)
            2 -> network.initBannerAd(this@MainActivity, binding.adLayout2)
            3 -> network.initBannerAd(this@MainActivity, binding.adLayout3)
            else -> network.initBannerAd(this@MainActivity, binding.adLayout4)
        }

        // NONE keeps the limits and REWARDED lifts them. EXPIRED keeps the limits, clears the
        // stored reward and asks again with the forced message text.
        if (rewardEnabled) {
            val status = adNetwork.checkVideoRewardedStatus(this@MainActivity)
            Log.d("Anagram", "RewardStatus = $status")
            rewarded = status == RewardStatus.REWARDED
            when (status) {
                RewardStatus.NONE -> setFeatureLimit(true)
                RewardStatus.REWARDED -> setFeatureLimit(false)
                RewardStatus.EXPIRED -> {
                    setFeatureLimit(true)
                    adNetwork.clearRewardedInfo(this@MainActivity)
                    askForRewardedVideo(true)
                }
            }
        }
    }

    private fun checkUpgrade() {
        upgradeManager.refresh(true)
    }

    /**
     * Called for version 1. Ads are disabled and the limits lifted whatever changeLogo is.
     * Emptying readyCallback stops later upgrade refreshes through checkUpgrade.
     */
    private fun setupProVersion(changeLogo: Boolean) {
        Log.d(adNetwork.TAG, "setupProVersion")
        if (changeLogo) {
            val actionBar = supportActionBar
            actionBar?.title = getString(R.string.app_name_display_free) + " Pro"
            actionBar?.setLogo(R.drawable.ic_action_logo_gold)
        }

        adNetwork.disableAds()
        setFeatureLimit(false)
        binding.adLayout4.setPadding(0, 0, 0, 0)
        readyCallback = { }
    }

    private fun onRemoteMessageClicked(msg: RemoteMessage, view: View) {
        // performAction is given a hook that can adjust the intent before it is used.
        RemoteMessage.performAction(this, msg.action!!) { intent -> prepareSwitchIntent(msg, intent) }
    }

    /**
     * Only an action named "switch", in any letter case, gets the extras. The result is a
     * text/plain ACTION_SEND aimed at the target package, carrying this app's package name,
     * word-list language and upgrade version.
     */
    private fun prepareSwitchIntent(msg: RemoteMessage, intent: Intent) {
        val actionType = msg.action!!.name.lowercase()
        if (actionType == "switch") {
            intent.setAction(Intent.ACTION_SEND)
            intent.putExtra("app_switch_source", applicationContext.packageName)
            intent.putExtra("app_switch_lang", engine.defaultWordList.language)
            intent.putExtra("app_switch_version", upgradeManager.getVersion())
            intent.setType("text/plain")
            intent.setPackage(msg.action!!.packageName)
        }
    }

    /**
     * The message area stays hidden until a fetched message is passed to showRemoteMessage.
     */
    private fun loadRemoteMessages() {
        binding.messageLayout.visibility = View.GONE
        RemoteMessage.fetch("remote_message") { msg: RemoteMessage -> this.showRemoteMessage(msg) }
    }

    override fun showMessage(msg: String) {
        // The custom dialog is used whenever the user is standard or rewards are on; only upgraded
        // users with rewards off get the inherited dialog.
        val isStandard = !upgradeManager.isUpgraded()
        if (isStandard || rewardEnabled) {
            MaterialAlertDialogBuilder(this).show { buildMessageDialog(msg, isStandard, rewardEnabled, this) }
        } else {
            super.showMessage(msg)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls onConfigurationChanged only for changes the activity handles itself, and
        // the banner is refreshed after each one.
        adNetwork.refreshBannerAd(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set default value for wildcard and letter size and init engine
        maxWildcards = 3
        maxLetters = 10
        engine.setMaxWordSize(10)

        // Create UpgradeManager instance
        upgradeManager = UpgradeManagerImpl(this, 1)
        // The listener is attached before start, so the first reported version reaches it.
        upgradeManager.setListener(object : UpgradeManager.Listener {
            override fun onVersion(version: Int) {
                if (version == 1) {
                    Log.d("UpgradeManager", "VERSION_UPGRADED -> setupProVersion()")
                    setupProVersion(true)
                } else {
                    Log.d("UpgradeManager", "VERSION_STANDARD-> checkVideoRewardedStatus()")
                    onStandardVersion()
                }
            }
        })

        // Version reports arrive through the listener registered above.
        upgradeManager.start()

        // Load remote messages
        this.loadRemoteMessages()
    }

    override fun onDefinitionAdLoad(adLayout: LinearLayout) {
        // Skips loading an ad into a definition screen once this activity is exiting or finishing.
        if (exiting || isFinishing) {
            Log.d("AdsHelper", "onDefinitionAdLoad, app is closed, not load (Closed=${exiting}, Finishing=${isFinishing})")
            return
        }

        Log.d(adNetwork.TAG, "onDefinitionAdLoad")
        // With ads disabled, the definition ad slot is hidden instead of being filled.
        if (adNetwork.isDisabled) {
            adLayout.visibility = View.GONE
            Log.d("AdsHelper", "Hide definition ad")
        } else {
            adLayout.visibility = View.VISIBLE
            adNetwork.initMediumRectangleAd(this, "Definition", adLayout)
            Log.d(adNetwork.TAG, "Init definition ad")
        }
    }

    override fun onDefinitionAdPause(activity: Activity) {
        adNetwork.pauseAd("Definition")
    }

    override fun onDefinitionAdResume(activity: Activity) {
        adNetwork.resumeAd("Definition")
    }

    public override fun onDestroy() {
        // The upgrade manager is released before the activity is torn down.
        upgradeManager.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pairs with resumeAd in onResume, so the banner runs only while the activity is in the
        // foreground.
        adNetwork.pauseAd("Banner")
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets an already running instance accept an upgrade sent by another app.
        handleSwitchIntent(intent)
    }

    override fun onDefinitionStart(word: String, scrabbleMode: Boolean) {
    }

    override fun onDefinitionFinished(word: String, scrabbleMode: Boolean) {
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // Show 'Get Premium' if this version is still a limited version
        val premiumItem = menu.findItem(R.id.action_premium)
        premiumItem.isVisible = !upgradeManager.isUpgraded()

        // Show 'Free Premium' if a rewarded upgrade can still be offered
        val freeItem = menu.findItem(R.id.action_free_upgrade)
        // Offered only when rewards are on, the upgrade manager allows rewards and no reward is
        // held.
        freeItem.isVisible = rewardEnabled && upgradeManager.isRewardAllowed() && !rewarded

        menu.findItem(R.id.action_remove_ads).isVisible = !adNetwork.isDisabled
        menu.findItem(R.id.action_reset_all_versions).isVisible = false
        menu.findItem(R.id.action_show_debugger).isVisible = false
        // The consent entry appears only for users the ad network reports as affected by GDPR.
        menu.findItem(R.id.action_consent).isVisible = adNetwork.isGDPRAffectToUser(this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The reset and report entries are consumed and do nothing.
            R.id.action_reset_all_versions -> {}
            R.id.action_show_debugger -> adNetwork.showMediationDebugger(this)
            R.id.action_consent -> adNetwork.showConsentFlow(this)
            R.id.action_remove_ads -> upgradeManager.removeAds()
            R.id.action_premium -> upgradeManager.purchase(this)
            R.id.action_free_upgrade -> {
                // Rechecked because the menu can be stale after a reward is granted.
                if (!rewarded) {
                    trackEvent(this, "RewardClicked")
                    askForRewardedVideo(false)
                }
            }
            R.id.action_report_errors -> {}
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        adNetwork.resumeAd("Banner")
    }

    fun showRemoteMessage(msg: RemoteMessage) {
        // "warning" is normalized to "warn"; any other type passes through unchanged.
        val severity = if (msg.type == "warning") "warn" else msg.type

        // A blank icon gives the info or alert icon for info and warn. "none" gives 0. Any other
        // name is looked up among Android's drawables, where an unknown name, or a blank one with
        // another severity, also yields 0.
        val icon = if (msg.icon.isBlank() && severity == "info") {
            android.R.drawable.ic_dialog_info
        } else if (msg.icon.isBlank() && severity == "warn") {
            android.R.drawable.ic_dialog_alert
        } else if (msg.icon != "none") {
            try {
                resources.getIdentifier(msg.icon, "drawable", "android")
            } catch (ex: Exception) {
                Log.w("RemoteMessage", ex.message.toString())
                0
            }
        } else {
            0
        }

        // Warn messages are orange with black text and a white button; all others are blue with
        // white text and an orange button.
        val bgColor = if (severity == "warn") R.color.orange else R.color.blue
        val textColor = if (severity == "warn") Color.BLACK else Color.WHITE
        val btnBackground = if (severity == "warn") R.drawable.rounded_white else R.drawable.rounded_orange
        // A result of 0 means no icon, so the icon view is hidden.
        if (icon != 0) {
            binding.messageIcon.setImageResource(icon)
            binding.messageIcon.setColorFilter(textColor)
        } else {
            binding.messageIcon.visibility = View.GONE
        }

        binding.messageLayout.setBackgroundColor(ContextCompat.getColor(this, bgColor))

        if (msg.action != null) {
            binding.messageButton.text = msg.action!!.name
            binding.messageButton.background = ContextCompat.getDrawable(this, btnBackground)
            binding.messageButton.setOnClickListener { v: View ->
                onRemoteMessageClicked(msg, v)
            }
            binding.messageButton.visibility = View.VISIBLE
        } else {
            binding.messageButton.visibility = View.GONE
            // Without a button, a small padding on both sides keeps the text off the edges.
            binding.messageText.setPadding(dp(4), 0, dp(4), 0)
        }
        binding.messageText.setTextColor(textColor)
        binding.messageText.text = msg.text
        binding.messageLayout.visibility = View.VISIBLE
    }
}
