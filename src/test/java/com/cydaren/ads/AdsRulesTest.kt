/*
 * Checks the rewarded-video rules of AppLovinNetwork under Robolectric, using records kept in the
 * default shared preferences. saveReward writes a start time and a day count through
 * SecurePreferences with the KeyProvider master key, and status reads them back through
 * checkVideoRewardedStatus. The tests compare that status with the record's age, with the expire
 * and clear calls, and with records written or altered as plain text. A last test checks
 * calculateBannerHeight against the screen-width qualifier.
 */
package com.cydaren.ads

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import q1.KeyProvider
import q1.SecurePreferences
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun status() = AppLovinNetwork.checkVideoRewardedStatus(app)

    /**
     * The start lies daysAgo whole days before now and the amount is the rewarded days, so
     * saveReward(2, 3) is inside the reward and saveReward(4, 3) is past it.
     */
    private fun saveReward(daysAgo: Long, days: Int) =
        SecurePreferences(app, prefs, KeyProvider.getInstance(app).masterKey()).edit()
            .putLong("rewarded_Rewarded_start", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))
            .putInt("rewarded_Rewarded_amount", days)
            .apply()

    @Test
    fun statusIsNoneWithoutARecordRewardedWithinTheDaysAndExpiredPastThem() {
        assertEquals(RewardStatus.NONE, status())
        saveReward(2, 3)
        assertEquals(RewardStatus.REWARDED, status())
        saveReward(4, 3)
        assertEquals(RewardStatus.EXPIRED, status())
    }

    @Test
    fun expireKeepsTheRecordAndClearRemovesIt() {
        saveReward(0, 3)
        AppLovinNetwork.makeRewardedExpire(app)
        assertEquals(RewardStatus.EXPIRED, status())
        AppLovinNetwork.clearRewardedInfo(app)
        assertEquals(RewardStatus.NONE, status())
        // Clearing leaves no key at all in the default preferences, written through
        // SecurePreferences or not.
        assertEquals(emptySet<String>(), prefs.all.keys)
    }

    @Test
    fun recordWrittenAsPlainTextIsNoReward() {
        prefs.edit().putLong("rewarded_Rewarded_start", System.currentTimeMillis())
            .putInt("rewarded_Rewarded_amount", 30).apply()
        assertEquals(RewardStatus.NONE, status())

        saveReward(0, 3)
        val edited = prefs.edit()
        // Keys not starting with rewarded hold what SecurePreferences stored; each is overwritten
        // with the plain string 30, and the record then gives no reward.
        prefs.all.keys.filterNot { it.startsWith("rewarded") }.forEach { edited.putString(it, "30") }
        edited.apply()
        assertEquals(RewardStatus.NONE, status())
    }

    @Test
    fun bannerIsTallerOnTablets() {
        assertEquals(50, calculateBannerHeight())
        // sw600dp is the smallest-width qualifier of a tablet screen, and it moves the height from
        // 50 to 90.
        RuntimeEnvironment.setQualifiers("sw600dp")
        assertEquals(90, calculateBannerHeight())
    }
}
