/*
 * Checks the Settings screen reached from the free MainActivity under Robolectric. It checks the
 * values the screen opens with and how changes show in the result list, the subtitle, the search
 * type of the next start and the night mode. settings opens the screen from the menu, applies each
 * change as a user pick would, presses back and hands the result to MainActivity. search starts a
 * search and waits for its button to come back enabled. groups rebuilds the list's rows through
 * its adapter. Each test starts with english stored as the word list.
 */
package com.cydaren.scrabbleexpert

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.scrabbleexpert.free.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun wordListChosen() = preferences.edit().putString("Dictionary", "english").apply()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Opens Settings from the menu, sets each key's value as the user picks it, goes back.
    private fun settings(main: MainActivity, changes: Map<String, String> = emptyMap()): PreferenceFragmentCompat {
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        // The menu item starts SettingsActivity for a result. Its request intent builds that
        // activity and later carries the result back.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        for ((key, value) in changes) {
            val preference = screen.findPreference<ListPreference>(key)!!
            // callChangeListener runs the listener a user change would run, and the value is
            // stored only if the listener accepts it.
            if (preference.callChangeListener(value)) preference.value = value
        }
        settings.onBackPressedDispatcher.onBackPressed()
        // The settings activity's result code and intent are handed to MainActivity by hand, and
        // the looper then runs what that posts.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle()
        return screen
    }

    private fun search(main: MainActivity, letters: String) {
        main.findViewById<EditText>(R.id.txt_search).setText(letters)
        val button = main.findViewById<Button>(R.id.btn_search)
        button.performClick()
        // The search button is expected to be disabled while a search runs. Polling up to 200
        // times, 10 ms apart, stops as soon as it is enabled again.
        repeat(200) {
            idle()
            if (button.isEnabled) return
            Thread.sleep(10)
        }
    }

    // The listed words as the list shows them: each group's word rows.
    @Suppress("UNCHECKED_CAST")
    private fun groups(main: MainActivity): List<List<TextView>> {
        val list: RecyclerView = main.findViewById(R.id.result_list)
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val groups = mutableListOf<MutableList<TextView>>()
        for (i in 0 until adapter.itemCount) {
            // Each row is created and bound through the adapter directly, without laying the list
            // out.
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
            // A negative item id marks a group header, which opens a new group; every other row is
            // a word of the last group opened.
            if (adapter.getItemId(i) < 0) groups.add(mutableListOf()) else groups.last().add(row.itemView as TextView)
        }
        return groups
    }

    /**
     * A word row shows its score in brackets, and the first bracketed number is read.
     */
    private fun score(row: TextView) = Regex("\\[(\\d+)]").find(row.text)!!.groupValues[1].toInt()

    @Test
    fun settingsOpenFromTheMenuWithTheCurrentValues() {
        preferences.edit().putString("FontSize", "18").apply()
        val screen = settings(start())
        // Dictionary and FontSize were stored. The other four values are those the screen opens
        // with when nothing is stored.
        assertEquals(listOf("english", "18", "#1E88E5", "1", "0", "light"),
            listOf("Dictionary", "FontSize", "HighlightColor", "ScoreType", "WordSorting", "Theme")
                .map { screen.findPreference<ListPreference>(it)!!.value })
    }

    @Test
    fun changedSettingsChangeTheListedWordsOnReturn() {
        val main = start()
        search(main, "BAT?")
        settings(main, mapOf("WordSorting" to "2", "FontSize" to "20", "HighlightColor" to "#43A047"))
        // Font size 20 is in sp, so it is converted to pixels with the display metrics before
        // comparing with textSize.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics)
        val words = groups(main)
        assertTrue(words.flatten().all { it.textSize == size })
        // WordSorting 2 shows as scores falling or equal within each group.
        assertTrue(words.all { group -> group.map { score(it) }.zipWithNext().all { (a, b) -> a >= b } })
        val spans = words.flatten().flatMap { (it.text as Spanned).let { s -> s.getSpans(0, s.length, ForegroundColorSpan::class.java).toList() } }
        // The chosen color shows on the spans with full alpha.
        assertTrue(spans.any { it.foregroundColor == 0xFF43A047.toInt() })
        settings(main, mapOf("ScoreType" to "0", "Dictionary" to "spanish"))
        assertEquals("Español", main.supportActionBar!!.subtitle)
        // ScoreType 0 leaves no bracketed score in any row.
        assertTrue(groups(main).flatten().none { it.text.contains("[") })
    }

    @Test
    fun defaultSearchModeIsTheSearchTypeOnTheNextStart() {
        settings(start(), mapOf("DefaultSearchMode" to "ANAGRAM"))
        // A new MainActivity's search type spinner opens on Anagram.
        assertEquals("Anagram", start().findViewById<Spinner>(R.id.spn_search_type).selectedItem)
    }

    @Test
    fun themeSwitchesToDarkAtOnceAndKeepsItOnTheNextStart() {
        // Activities other tests left alive stay among the delegates a night mode change recreates.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        // The night mode is a process-wide default, so it is set back to MODE_NIGHT_NO for the
        // tests that follow.
        try {
            settings(start(), mapOf("Theme" to "dark"))
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            start()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
