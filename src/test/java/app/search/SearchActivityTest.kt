/*
 * Drives the free edition's MainActivity under Robolectric through searches, spinners, menu
 * dialogs, back presses and recreation. It asserts on the status text, the laid-out result rows
 * and the analytics log. The helpers all work on one current controller. start seeds the
 * Dictionary preference and sets up a new activity. search types letters, clicks search and polls
 * the main looper until the search button is enabled again. rows forces a layout so the
 * RecyclerView creates its children. Search events are counted from FirebaseAnalytics log lines.
 */
package app.search

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.scrabbleexpert.R
import com.cydaren.scrabbleexpert.free.MainActivity
import com.google.android.flexbox.FlexboxLayoutManager
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SearchActivityTest {
    /**
     * This is the most recently started activity; every view helper reads through it, so a second
     * start in a test switches them to the new screen.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Every controller a test starts, so each one can be torn down after the test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private val activity get() = controller.get()
    /**
     * Read anew on each use from the application's default preferences, which persist across
     * starts within one test.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun start(dictionary: String? = "english"): MainActivity {
        // A null dictionary leaves the preference unset, so a fresh test reaches the first-start
        // word list dialog.
        dictionary?.let { prefs.edit().putString("Dictionary", it).commit() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started.add(controller)
        // Drains the tasks posted by setup, so dialogs and UI updates are in place when start
        // returns.
        idle()
        return activity
    }

    /** AppCompat keeps its activities in a static list; a theme change in a later test would recreate them. */
    @After
    fun destroyActivities() = started.forEach { it.pause().stop().destroy() }

    /**
     * Runs every task that is due on the paused main looper; work posted later from another thread
     * needs another idle.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun text(): EditText = v(R.id.txt_search)
    private fun status() = v<TextView>(R.id.status_text).text.toString()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Counts captured log messages that begin with "event search ", one per search event logged.
     */
    private fun searches() = ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("event search ") }

    /** Waits until the search button is enabled again, that is until a started search is shown. */
    private fun await(done: () -> Boolean = { v<View>(R.id.btn_search).isEnabled }) {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
        // time so that posted results get delivered.
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun search(letters: String) {
        text().setText(letters)
        // The click listener runs at once, but the results arrive later, hence the await.
        v<View>(R.id.btn_search).performClick()
        await()
    }

    /** The result rows as laid out; words without their score. */
    private fun rows(): List<TextView> {
        val list = v<RecyclerView>(R.id.result_list)
        // An exact size of 4000 pixels each way lets the list lay out enough rows for every result
        // in these tests; without measure and layout the RecyclerView has no children.
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 4000, 4000)
        // Each child is cast to TextView, so header rows and word rows alike must be TextViews.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * Drops everything from the first "[" on, so a word row becomes the bare word, while a header
     * such as "2-Letters (3)" stays whole.
     */
    private fun rowTexts() = rows().map { it.text.toString().substringBefore('[').trim() }

    private fun select(spinnerId: Int, position: Int) {
        val spinner = v<Spinner>(spinnerId)
        // The listener is called directly, with a null view, so the selection takes effect now
        // instead of waiting for a layout pass.
        spinner.setSelection(position)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, spinner.getItemIdAtPosition(position))
    }

    /**
     * This is the latest dialog shown anywhere, cast to the AppCompat AlertDialog; the cast fails
     * if the latest dialog is of another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun search_byButtonAndKeyboard_withWildcardAndClear() {
        start()
        text().setText("CT")
        // The cursor sits after C, so the wildcard is inserted between C and T.
        text().setSelection(1)
        v<View>(R.id.btn_wildcard).performClick()
        assertEquals("C?T", text().text.toString())
        text().setText("CATS")
        v<View>(R.id.btn_search).performClick()
        // Right after the click the search is still running, so the progress bar is visible.
        assertEquals(View.VISIBLE, v<View>(R.id.progress_bar).visibility)
        await()
        assertEquals(View.INVISIBLE, v<View>(R.id.progress_bar).visibility)
        // Compared as sets because this test does not fix the order: six words in three length
        // groups, each header giving its count.
        assertEquals(setOf("2-Letters (3)", "AS", "AT", "CA", "3-Letters (2)", "ACT", "CAT", "4-Letters (1)", "CAST"), rowTexts().toSet())
        assertTrue(status(), status().startsWith("6 words found in "))
        // A group's header takes a line of its own.
        assertTrue(rows().filter { it.text.contains("Letters") }.all { (it.layoutParams as FlexboxLayoutManager.LayoutParams).isWrapBefore })

        text().setText("DOG")
        // The keyboard's search action starts a search just as the button does.
        text().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await()
        assertEquals(listOf("2-Letters (2)", "DO", "GO"), rowTexts())
        v<View>(R.id.btn_clear).performClick()
        assertEquals("", text().text.toString())
    }

    @Test
    fun verifyLetters_answersEachFailedCheck() {
        start()
        search("A")
        // A failed check is reported in the status line and no search runs.
        assertEquals(str(R.string.one_letter), status())
        select(R.id.spn_search_type, 3) // Starts with
        search("")
        assertEquals(str(R.string.no_letters), status())
        select(R.id.spn_search_type, 7) // Formula 6+1
        search("ABCDE")
        assertEquals(str(R.string.require_6_search_letters), status())
        // Picking By length starts a search by itself, so only await is needed; with no size
        // picked, the search fails.
        select(R.id.spn_search_type, 9) // By length, with no size picked
        await()
        assertEquals(str(R.string.no_word_size), status())

        // Past the free edition's limits the upgrade dialog tells why.
        select(R.id.spn_search_type, 0)
        // Eleven letters exceed the free limit of 10 named in the dialog message.
        search("ABCDEFGHIJK")
        assertEquals(str(R.string.too_many_search_letters, 10), dialogMessage())
        // Four wildcards exceed the limit of 3.
        search("AB????")
        assertEquals(str(R.string.too_many_wildcard, 3), dialogMessage())
        // No rejected query logged a search event.
        assertEquals(0, searches())
    }

    @Test
    fun spinners_searchOnSelection_andSizeListShiftsByOne() {
        start()
        text().setText("CAT")
        // Selecting this type searches at once and clears the typed letters.
        select(R.id.spn_search_type, 10) // Q without U needs no letters
        await()
        assertEquals("", text().text.toString())
        assertTrue(status(), status().startsWith("14 words found"))
        assertEquals("FAQIR FAQIRS QADI QI QIBLA QINDARKA QINDARKAS QINTAR QINTARS QOPH QOPHS QWERTY SHEQALIM SHEQEL",
            rowTexts().filterNot { it.contains("Letters") }.sorted().joinToString(" "))

        select(R.id.spn_search_type, 9) // By length
        await()
        // Position 1 of the size list holds "2", one place later than its number; afterwards every
        // group header is a 2-letter group.
        select(R.id.spn_search_size, 1) // "2"
        await()
        val headers = rowTexts().filter { it.contains("Letters") }
        assertEquals(listOf("2"), headers.map { it.substringBefore('-') })
    }

    @Test
    fun pickedSize_staysPickedAfterEachSearch_inTheStandardEdition() {
        start()
        // Position 3 holds "4"; the pick must survive each search instead of being reset.
        select(R.id.spn_search_size, 3) // "4"
        // Two rounds check that the second search also keeps the pick.
        repeat(2) {
            search("PLANETS")
            assertEquals("4", v<Spinner>(R.id.spn_search_size).selectedItem)
            assertEquals(listOf("4-Letters"), rowTexts().filter { it.contains("Letters") }.map { it.substringBefore(' ') })
        }
    }

    @Test
    fun displayOptions_resortAndResizeTheList_andAreSaved() {
        start()
        search("CATS")
        shadowOf(activity).clickMenuItem(R.id.menu_options)
        val options = dialog()
        (options.findViewById<RadioGroup>(R.id.radio_word_sorting)!!.getChildAt(2) as android.widget.RadioButton).isChecked = true
        (options.findViewById<RadioGroup>(R.id.radio_length_sorting)!!.getChildAt(1) as android.widget.RadioButton).isChecked = true
        // A font size of 20 is set as the seekbar's progress.
        options.findViewById<IndicatorSeekBar>(R.id.seekbar_font_size)!!.progress = 20
        // The positive button applies all three options and saves them.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Every option is stored as a string: word sorting index 2, length sorting index 1, font
        // size 20.
        assertEquals(listOf("2", "1", "20"), listOf("WordSorting", "LengthSorting", "FontSize").map { prefs.getString(it, "") })
        // Longest first; within a length the highest score first (CA 4, AS 2, AT 2).
        assertEquals(listOf("4-Letters (1)", "CAST", "3-Letters (2)"), rowTexts().take(3))
        // Row 6 is the first 2-letter word, because the 4- and 3-letter headers and words take
        // rows 0 to 5.
        assertEquals("CA", rowTexts()[6])
        // 20 sp converted to pixels for this display; row 1 is the word CAST.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, activity.resources.displayMetrics)
        assertEquals(px, rows()[1].textSize, 0.01f)
    }

    @Test
    fun wordList_askedOnFirstStart_thenFromTheMenu_rerunsTheQuery() {
        start(dictionary = null)
        // The first-start word list is the only shown dialog with a list view; single fails if
        // there are none or several.
        val first = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.listView != null }
        // The dialog cannot be cancelled, so a word list must be picked.
        assertFalse(shadowOf(first).isCancelable)
        // Item 0 is English.
        first.listView.performItemClick(null, 0, 0)
        idle()
        assertEquals("english", prefs.getString("Dictionary", ""))

        search("CATS")
        shadowOf(activity).clickMenuItem(R.id.action_select_word_list)
        val menuDialog = dialog()
        assertTrue(shadowOf(menuDialog).isCancelable)
        // The menu's list checks the current word list, English at position 0.
        assertEquals(0, menuDialog.listView.checkedItemPosition)
        val before = searches()
        // Item 1 is Spanish; picking it reruns the last query, adding one search event.
        menuDialog.listView.performItemClick(null, 1, 1)
        await()
        assertEquals("Español", activity.supportActionBar!!.subtitle)
        assertEquals(before + 1, searches())
        // In the Spanish list, CATS yields only AS and CA.
        assertEquals(listOf("2-Letters (2)", "AS", "CA"), rowTexts())
    }

    @Test
    fun help_fromTheMenu_andStartupDialogOnlyOnTheFirstStart() {
        start()
        // On the first start the startup dialog is open with the help text.
        assertEquals(str(R.string.help_text), dialogMessage())
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        shadowOf(activity).clickMenuItem(R.id.action_show_help)
        assertEquals(str(R.string.help_text), dialogMessage())
        dialog().dismiss()

        // The version is already saved by now, so a second start must add no dialog to the shown
        // count.
        val shown = ShadowDialog.getShownDialogs().size
        start()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun tapOnAWord_opensItsDefinition_onlyWhereTheListHasDefinitions() {
        start()
        search("CATS")
        // Row 0 is a header, so row 1 is the first word.
        rows()[1].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DefinitionActivity::class.java.name, intent.component!!.className)
        assertEquals(rowTexts()[1], intent.getStringExtra("word"))

        // A tap on a header starts no activity.
        rows()[0].performClick() // a header
        assertNull(shadowOf(activity).nextStartedActivity)
        // In the Spanish list a tap on a word starts nothing.
        start(dictionary = "spanish")
        search("LLANO")
        rows()[1].performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun back_twiceLeaves_andExitFromTheMenu() {
        start()
        // The first back press only shows a warning toast.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(str(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        start()
        shadowOf(activity).clickMenuItem(R.id.action_exit)
        assertTrue(activity.isFinishing)
    }

    /** Searches, then saves the state and waits until the result cache is written. */
    private fun searchAndSave(letters: String = "CATS", dictionary: String = "english"): Bundle {
        start(dictionary)
        search(letters)
        val state = Bundle()
        controller.saveInstanceState(state)
        // The cache is written after the state is saved; waiting for the log line makes sure the
        // file exists before a recreate.
        await { ShadowLog.getLogsForTag("Anagram-ResultCache").any { it.msg.startsWith("Save success") } }
        return state
    }

    @Test
    fun recreate_restoresQueryStatusAndResults_fromTheCache() {
        searchAndSave()
        val status = status()
        val before = searches()
        // recreate rebuilds the activity from the saved state, which restores the results from the
        // cache.
        controller.recreate()
        await { rows().isNotEmpty() }
        assertEquals("CATS", text().text.toString())
        assertEquals(status, status())
        // Nine rows: three headers and six words, as in the first test.
        assertEquals(9, rows().size)
        // No new search event was logged, so the rows came from the cache.
        assertEquals(before, searches())
    }

    @Test
    fun restore_fromABadCache_searchesAgain_asATypedQuery() {
        // The restored query is rerun from its text, and it must give the same rows as the first
        // search.
        searchAndSave("LLANO", "spanish") // LL is one tile
        val words = rowTexts()
        // Invalid JSON in the cache file makes the restore fail.
        File(activity.cacheDir, "result").writeText("{not json")
        val before = searches()
        controller.recreate()
        // Waits both for a new search event and for that search to finish.
        await { searches() > before && v<View>(R.id.btn_search).isEnabled }
        assertEquals(words, rowTexts())
    }
}
