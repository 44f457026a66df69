package com.cydaren.anagram

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cydaren.scrabbleexpert.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import wordnik.DefinitionServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DefinitionActivityTest {
    private val server = DefinitionServer.start(0)

    @Before
    fun pointAtServer() {
        Firebase.remoteConfig.setValue("word_api_url", "http://127.0.0.1:${server.port}/v4/word.json/{word}/definitions")
    }

    @After
    fun stop() = server.stop()

    // Opens the definitions of a word and waits until they are shown; gives the status and the lines.
    private fun open(word: String): Pair<String, List<String>> {
        DefinitionActivity.word_api_url = Firebase.remoteConfig.getString("word_api_url")
        val intent = Intent(RuntimeEnvironment.getApplication(), DefinitionActivity::class.java)
            .putExtra("word", word)
        val activity = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get()
        val status = activity.findViewById<TextView>(R.id.definition_status)
        val list = activity.findViewById<LinearLayout>(R.id.definition_list)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status.visibility == View.GONE || status.text != activity.getString(R.string.definition_loading))
                return Pair(if (status.visibility == View.GONE) "" else status.text.toString(),
                    (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
            Thread.sleep(50)
        }
        fail("definitions of $word never shown")
        throw AssertionError()
    }

    @Test
    fun tapOnListedWordShowsItsDefinitionsOrNoneFound() {
        assertEquals(Pair("", listOf("(noun) A small furry animal with whiskers and sharp claws, often kept as a pet.",
            "(verb) To hoist an anchor up to the beam it hangs from.")), open("CAT"))
        assertEquals(Pair("No definitions found for ACT.", listOf<String>()), open("ACT"))
    }

    @Test
    fun stoppedServerShowsTheLoadError() {
        server.stop()
        assertEquals(Pair("Definitions could not be loaded: Connection refused", listOf<String>()), open("CAT"))
    }
}
