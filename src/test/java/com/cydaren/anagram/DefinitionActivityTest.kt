/*
 * Runs the app from MainActivity to DefinitionActivity under Robolectric against a local
 * DefinitionServer, reached by setting the word_api_url remote config value before each test.
 * search picks a word list in the first-run dialog and starts a search. tap waits for a word among
 * the result rows, taps it, opens the started intent as DefinitionActivity and waits for its
 * status to settle. It gives the status text and the definition lines. The server is stopped after
 * each test.
 */
package com.cydaren.anagram

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.scrabbleexpert.R
import com.cydaren.scrabbleexpert.free.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import wordnik.DefinitionServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DefinitionActivityTest {
    /**
     * Port 0 lets the system pick a free port, read back through server.port.
     */
    private val server = DefinitionServer.start(0)

    @Before
    fun pointAtServer() {
        // The {word} placeholder stays in the URL, to be replaced by each looked-up word.
        Firebase.remoteConfig.setValue("word_api_url", "http://127.0.0.1:${server.port}/v4/word.json/{word}/definitions")
    }

    @After
    fun stop() = server.stop()

    /**
     * Up to 100 tries, 50 ms apart or about five seconds, each after running the main looper. The
     * first non-null value is returned.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("$what never came")
    }

    // From the app's start: picks word list [list] in the first-run dialog and searches [letters].
    private fun search(list: Int, letters: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first-run dialog is the shown AlertDialog with a list view, and clicking position
        // list picks that word list; 0 is English in these tests.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { it.listView != null }
            .listView.performItemClick(null, list, 0)
        main.findViewById<EditText>(R.id.txt_search).setText(letters)
        main.findViewById<View>(R.id.btn_search).performClick()
        return main
    }

    // Taps [word] in the results; gives the definition screen's status and lines, or null when none opened.
    private fun tap(main: MainActivity, word: String): Pair<String, List<String>>? {
        val results = main.findViewById<RecyclerView>(R.id.result_list)
        // A row matches when its text, split at anything other than A to Z and Ñ, holds the word,
        // so the score and other text in the row are ignored.
        waitFor(word) { results.children.firstOrNull { (it as TextView).text.split(Regex("[^A-ZÑ]+")).contains(word) } }
            .performClick()
        // No started activity means the tap opened nothing, and null is returned.
        val intent = shadowOf(main).nextStartedActivity ?: return null
        val screen = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get()
        val status = screen.findViewById<TextView>(R.id.definition_status)
        val list = screen.findViewById<LinearLayout>(R.id.definition_list)
        val loading = screen.getString(R.string.definition_loading)
        return waitFor("definitions of $word") {
            // A hidden status counts as empty, and while it still shows the loading text, null
            // keeps the wait going.
            if (status.visibility == View.GONE) "" else status.text.toString().takeIf { it != loading }
        } to list.children.map { (it as TextView).text.toString() }.toList()
    }

    @Test
    fun tapOnEnglishWordShowsItsDefinitionsOrNoneFound() {
        val main = search(0, "CAT")
        assertEquals("" to listOf("(noun) A small furry animal with whiskers and sharp claws, often kept as a pet.",
            "(verb) To hoist an anchor up to the beam it hangs from."), tap(main, "CAT"))
        assertEquals("No definitions found for ACT." to listOf<String>(), tap(main, "ACT"))
    }

    @Test
    fun stoppedServerShowsTheLoadError() {
        // With the server stopped before the lookup, the connection is refused, and that message
        // ends the status text.
        server.stop()
        assertEquals("Definitions could not be loaded: Connection refused" to listOf<String>(), tap(search(0, "CAT"), "CAT"))
    }
}
