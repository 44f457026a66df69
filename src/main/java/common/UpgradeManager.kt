package common

import android.app.Activity

/**
 * The upgrade to the premium edition: version 1 is upgraded, 0 the standard edition.
 */
interface UpgradeManager {
    /**
     * Receives the version, 0 or 1, from start, refresh and grantUpgrade.
     */
    interface Listener {
        fun onVersion(version: Int)
    }

    /**
     * start, refresh and grantUpgrade report to the listener set here.
     */
    fun setListener(listener: Listener)

    /** Asks the store what is owned and reports the version to the listener. */
    fun start()

    /** Asks the store again; when notify is set, reports the version to the listener if it changed since the last report. */
    fun refresh(notify: Boolean)

    fun release()

    fun purchase(activity: Activity)

    fun removeAds()

    /** Keeps an upgrade granted outside the store (the pro app's switch) and reports version 1. */
    fun grantUpgrade(token: String)

    fun isUpgraded(): Boolean

    fun getVersion(): Int

    fun getEdition(): Int

    fun isUpgradeAvailable(): Boolean

    fun isRewardAllowed(): Boolean

    /** A dialog offering the purchase. */
    fun showUpgrade()
}
