/*
 * Shows the word from the intent and loads its definitions on a background task, then fills a
 * status line and a list on the UI thread. A single OnDefinitionEvent, set through the companion,
 * is told of start, ad loading, resume, pause and finish, each tied to the matching lifecycle
 * call. The service URL and key are companion fields, so they must be set before the activity
 * starts.
 */
package com.cydaren.anagram

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cydaren.scrabbleexpert.R
import util.doAsync
import util.uiThread

/**
 * Shows the definitions of the word given in the "word" extra, loaded in the background from the
 * Wordnik API at [word_api_url].
 */
class DefinitionActivity : AppCompatActivity() {
    private var word = ""
    private var scrabbleMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_definition)

        // A missing extra leaves an empty word, which is still looked up.
        word = intent.getStringExtra("word") ?: ""
        scrabbleMode = intent.getBooleanExtra("scrabble_mode", false)
        findViewById<TextView>(R.id.definition_word).text = word

        onDefinitionEvent?.onDefinitionStart(word, scrabbleMode)
        onDefinitionEvent?.onDefinitionAdLoad(findViewById(R.id.definition_ad_layout))
        loadDefinitions()
    }

    override fun onResume() {
        super.onResume()
        onDefinitionEvent?.onDefinitionAdResume(this)
    }

    override fun onPause() {
        onDefinitionEvent?.onDefinitionAdPause(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Finish reports the same word and mode that start was given.
        onDefinitionEvent?.onDefinitionFinished(word, scrabbleMode)
        super.onDestroy()
    }

    private fun loadDefinitions() {
        doAsync {
            var definitions = listOf<Definition>()
            var error: String? = null
            try {
                // Any exception from the lookup is caught; its message, or its toString when it
                // has none, becomes the error shown.
                definitions = Wordnik(word_api_url, word_api_key, true, false, false, 10)
                    .fetchDefinitions(word)
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            uiThread { it.showDefinitions(definitions, error) }
        }
    }

    private fun showDefinitions(definitions: List<Definition>, error: String?) {
        val status = findViewById<TextView>(R.id.definition_status)
        // An error takes precedence, and then the list stays empty because definitions kept their
        // empty default.
        if (error != null) {
            status.text = getString(R.string.definition_error, error)
        } else if (definitions.isEmpty()) {
            status.text = getString(R.string.definition_none, word)
        } else {
            status.visibility = View.GONE
        }

        val list = findViewById<LinearLayout>(R.id.definition_list)
        for (definition in definitions) {
            val item = TextView(this)
            // A definition without a part of speech shows its text alone.
            item.text = if (definition.partOfSpeech.isNullOrEmpty())
                definition.text
            else getString(R.string.definition_item, definition.partOfSpeech, definition.text)
            // setPadding takes pixels, so the gap does not scale with screen density.
            item.setPadding(0, 8, 0, 8)
            list.addView(item)
        }
    }

    interface OnDefinitionEvent {
        fun onDefinitionAdLoad(adLayout: LinearLayout)
        fun onDefinitionAdPause(activity: Activity)
        fun onDefinitionAdResume(activity: Activity)
        fun onDefinitionStart(word: String, scrabbleMode: Boolean)
        fun onDefinitionFinished(word: String, scrabbleMode: Boolean)
    }

    companion object {
        var word_api_url = ""
        var word_api_key = ""
        private var onDefinitionEvent: OnDefinitionEvent? = null

        fun setOnDefinitionEvent(event: OnDefinitionEvent?) {
            onDefinitionEvent = event
        }
    }
}
