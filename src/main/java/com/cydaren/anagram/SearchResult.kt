/*
 * Collects the words a search finds, with their scores and per-letter highlight bit flags, and
 * files each word's index into a WordGroup keyed by word length or by its marked letters. The
 * result is rendered either as one HTML page (toHtml) or as one styled line per word
 * (getStyledWord). Callers run initialize first, which picks the grouping and clears old data,
 * then feed words through add, then sort and render. All state lives in one ResultData whose
 * words, scores and flags lists are index-aligned; groups hold indices into those lists, and the
 * whole object is written as JSON to a "result" file in the cache directory and read back in the
 * background.
 */
package com.cydaren.anagram

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import q1.Analytics

import util.doAsync
import util.uiThread

/**
 * engine supplies the word-list traits (containDoubleLetter, definitionAvailable), the scoring
 * through wordGames, and the search id used to skip repeated cache writes.
 */
class SearchResult(private val engine: AnagramEngine) {
    /**
     * words, scores and flags share one index per word; flags stays empty when every word came
     * through add(word) without properties, and the renderers then treat every word as unmarked.
     */
    @Serializable
    data class ResultData(
        val words: MutableList<CharArray> = arrayListOf(),
        val scores: MutableList<Int> = arrayListOf(),
        val flags: MutableList<Int> = arrayListOf(),
        val wordGroups: MutableList<WordGroup> = arrayListOf(),
        var searchType: SearchType = SearchType.getDefault(),
        var inputLetters: String = "",
        var inputSize: Int = 0,
        var grouping: WordGrouping = WordGrouping.NONE,
        var groupSorting: GroupSorting = GroupSorting.LENGTH_ASC,
        var wordSorting: WordSorting = WordSorting.ALPHABET,
        var highlightColor: Int = 23023,
        var gameType: Int = GameType.Scrabble.value
    )

    /**
     * data is a var because loadResultCache replaces the whole object from a background thread.
     */
    private var data = ResultData()
    /**
     * Reused by toHtml and read by saveHtml, so saveHtml writes nothing until toHtml has filled
     * it.
     */
    private val html: StringBuilder = StringBuilder()
    /**
     * Set only after a cache write succeeds, so a failed or skipped save is tried again on the
     * next call.
     */
    private var lastCacheName: String = ""

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range from taking the
     * color.
     */
    private fun addHighlight(builder: Spannable, start: Int, end: Int): ForegroundColorSpan {
        val span = ForegroundColorSpan(data.highlightColor)
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    /**
     * Deletes the same "result" file that loadResultCache reads and saveResultCache writes.
     */
    private fun clearResultCache(context: Context) {
        val cacheFile = File(context.cacheDir, "result")
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
    }

    /**
     * Linear scan that returns the first match; names stay unique because both add overloads
     * create a group only when this lookup fails.
     */
    private fun findGroup(name: String): WordGroup? {
        for (group in data.wordGroups) {
            if (group.name == name) {
                return group
            }
        }
        return null
    }

    /**
     * Joins the chars at the positions where pattern is true, e.g. pattern [true,false,true] on
     * "cat" gives "ct"; word must be at least as long as pattern or indexing throws.
     */
    private fun getCategoryId(pattern: BooleanArray, word: CharArray): String {
        var category = ""
        for (i in pattern.indices) {
            if (pattern[i]) {
                category = category + word[i]
            }
        }
        return category
    }

    /**
     * For example, an alpha of 128 gives 128/255, written as 0.502.
     */
    private fun getHtmlColor(color: Int): String {
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // CSS rgba takes alpha from 0 to 1, so the 0 to 255 alpha is scaled down.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", red, green, blue, alpha / 255f)
    }

    /**
     * Fills HTML_BEGIN in order: script tags, the w color, the y color and background, the m color
     * and background, then the font size in px; the scripts are added only when definitions are
     * available.
     */
    private fun getHtmlHeader(allowWordSelection: Boolean, fontSize: Int): String {
        val colorString: String = getHtmlColor(data.highlightColor)
        val scripts: String =
            if (allowWordSelection) HTML_JS_HEADER else ""
        return String.format(
            Locale.US,
            HTML_BEGIN,
            scripts,
            colorString,
            colorString, HIGHLIGHT_BACKGROUND,
            colorString, HIGHLIGHT_BACKGROUND,
            fontSize
        )
    }

    /**
     * Bit i of properties marks position i; marked 'c', 'l' and 'r' become "CH", "LL" and "RR",
     * other marked chars are kept, and zero properties gives an empty category.
     */
    private fun getLetterCategory(word: CharArray, properties: Int): String {
        var category = ""
        if (properties != 0) {
            for (i in word.indices) {
                // Kotlin's shift uses only the low five bits of i, so positions past 31 reuse the
                // bits of earlier positions.
                if (properties ushr i and 0x1 != 0) {
                    if (word[i] == 'c') {
                        category = category + "CH"
                        continue
                    }
                    if (word[i] == 'l') {
                        category = category + "LL"
                        continue
                    }
                    if (word[i] == 'r') {
                        category = category + "RR"
                        continue
                    }
                    category = category + word[i]
                }
            }
        }
        // A two-char category is put in ascending order so both orders share one group, e.g. "te"
        // becomes "et"; "CH" already ascends and longer categories keep their order.
        return if (category.length == 2 && Character.compare(
                category[0],
                category[1]
            ) > 0
        ) {
            category[1].toString() + category[0].toString()
        } else category
    }

    private fun isShowScore(): Boolean {
        // Scores are hidden when the game type is NONE and for LETTER grouping, where the score
        // appears in the group header.
        return data.gameType != WordGames.NONE && data.grouping !== WordGrouping.LETTER
    }

    /**
     * Appends one <p> block per non-empty group to the given builder and returns that builder;
     * each word goes in a <z> element and each marked char in its own <w> element.
     */
    private fun itemsToHtml(
        html: StringBuilder,
        wordGroup: WordGroup,
        items: List<Int>
    ): StringBuilder {
        val size: Int = items.size
        if (size > 0) {
            html.append("<p>")
            if (data.grouping === WordGrouping.LETTER) {
                html.append("<h>")
                html.append(wordGroup.name)
                html.append("</h>")
                if (engine.wordGames.gamesType != WordGames.NONE) {
                    // The LETTER header shows the score of the group's first item.
                    val score: Int = data.scores[items[0]]
                    html.append("<x> [")
                    html.append(score)
                    html.append("]</x>")
                }
                html.append("<br>")
            } else if (data.grouping === WordGrouping.LENGTH) {
                // For a group named "5" with 12 items this appends "<h>5-Letters (12)</h><br>".
                html.append(String.format(Locale.ENGLISH, LENGTH_HEADER, wordGroup.name, size))
            }

            val isScore: Boolean = isShowScore()
            val isDouble: Boolean = engine.wordList.containDoubleLetter
            for (i in items) {
                val word = data.words[i]

                html.append("<z>")
                var counter = 0
                // The per-char path is needed only for flags or double letters; otherwise the
                // whole array is appended at once.
                if (data.flags.isNotEmpty() || isDouble) {
                    // An empty flags list means the words were added without properties, so
                    // nothing is marked.
                    val properties = if (data.flags.isEmpty()) 0 else data.flags[i]
                    for (j in word.indices) {
                        if (isBitSet(properties, j)) {
                            html.append("<w>")
                        }
                        // counter counts the chars replaced through WordUtil.singleToDoubleMap, so
                        // the padding below can subtract them.
                        if (isDouble && Character.isLowerCase(word[j])) {
                            html.append(WordUtil.singleToDoubleMap[word[j]])
                            counter++
                        } else {
                            html.append(word[j])
                        }
                        if (properties ushr j and 0x1 != 0) {
                            html.append("</w>")
                        }
                    }
                } else {
                    html.append(word)
                }
                html.append("</z>")
                if (isDouble) {
                    // Pads each entry with &nbsp; to the group's widest expanded length, minus the
                    // extra chars that expansion already added.
                    var extraSpaces = wordGroup.extraSpaces - counter
                    if (isScore) {
                        val score: Int = data.scores[i]
                        html.append("<x>[").append(score).append("]</x>")
                        // A score of 10 or more is one char wider, so one less pad is needed; e.g.
                        // extraSpaces 3, one expanded letter and score 12 leave 3 - 1 - 1 = 1
                        // &nbsp;.
                        if (score >= 10) {
                            extraSpaces--
                        }
                    } else {
                        extraSpaces--
                    }
                    // A zero or negative count runs no iterations, so no padding is added.
                    for (k in 0 until extraSpaces) {
                        html.append(HTML_SPACE)
                    }
                } else if (isScore) {
                    val score: Int = data.scores[i]
                    // A one-digit score gets a trailing &nbsp; so one- and two-digit scores line
                    // up.
                    if (score > 9) {
                        html.append("<x>[").append(score).append("]</x>")
                    } else {
                        html.append("<x>[").append(score).append("]&nbsp;</x>")
                    }
                }
                // Separates entries so the browser can wrap between words.
                html.append(' ')
            }
            html.append("</p>")
        }
        return html
    }

    /**
     * Uses Java serialization and writes only when the file is absent, so an existing file is
     * never overwritten; mkdir creates just one folder level.
     */
    private fun saveObjectToFile(value: Any, folder: File, filename: String) {
        if (!folder.exists()) {
            folder.mkdir()
        }
        val file = File(folder, filename)
        if (!file.exists()) {
            try {
                val fos = FileOutputStream(file)
                val oos = ObjectOutputStream(fos)
                oos.writeObject(value)
                oos.close()
                Log.d("Anagram", "Save result to $file")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("Anagram", "Save result error: $file", e)
            }
        }
    }

    private fun setGrouping(grouping: WordGrouping) {
        data.grouping = grouping
    }

    /**
     * Always groups by length, e.g. "cat" goes to group "3", the name sortGroups parses with
     * toInt; no flag is added for the word.
     */
    fun add(word: CharArray) {
        data.words.add(word)
        val wordIndex = data.words.size - 1
        val category = word.size.toString()
        var group: WordGroup? = findGroup(category)
        if (group == null) {
            group = WordGroup(WordGrouping.LENGTH, category, data.groupSorting, data.gameType)
            data.wordGroups.add(group)
        }

        if (engine.wordList.containDoubleLetter) {
            // getWordProperty fills the shared WordGames.WordProperty that the next line reads, so
            // this call must come first; each group keeps the largest extraSpacesNeed seen.
            engine.wordGames.getWordProperty(word)
            val wordScore = WordGames.WordProperty
            data.scores.add(wordScore.score)
            if (wordScore.extraSpacesNeed > group.extraSpaces) {
                group.extraSpaces = wordScore.extraSpacesNeed
            }
        } else {
            data.scores.add(engine.wordGames.getScore(word))
        }
        group.items.add(wordIndex)
    }

    /**
     * Resets the sort settings to the same defaults ResultData starts with, while search type,
     * input, grouping, gameType and highlight color are kept.
     */
    fun clear() {
        try {
            for (group in data.wordGroups) {
                try {
                    group.items.clear()
                } catch (e: Exception) {
                    Log.e("Anagram", "SearchResult.clear error", e)
                }
            }
            data.words.clear()
            data.scores.clear()
            data.flags.clear()
            data.wordGroups.clear()
            data.groupSorting = GroupSorting.LENGTH_ASC
            data.wordSorting = WordSorting.ALPHABET
            System.gc()
        } catch (e: Exception) {
            Log.e("Anagram", "SearchResult.clear error", e)
        }
    }

    /**
     * Header only, without scripts, at 14px and with no closing tags.
     */
    fun emptyHtml(): String {
        return getHtmlHeader(false, 14)
    }

    fun getAllowWordSelection(): Boolean {
        return engine.wordList.definitionAvailable
    }

    /**
     * A one-line summary for logs.
     */
    fun getDescription(): String {
        return ("grouping=" + data.grouping + " groups=" + data.wordGroups.size + ", words=" + data.words.size
            + ", type=" + data.searchType + ", input=" + data.inputLetters
            )
    }

    var gameType: Int
        get() = data.gameType
        set(gamesType) {
            data.gameType = gamesType
        }

    var groupSorting: GroupSorting
        get() = data.groupSorting
        set(sorting) {
            data.groupSorting = sorting
        }

    fun getGrouping(): WordGrouping {
        return data.grouping
    }

    fun getGroups(): List<WordGroup> {
        return data.wordGroups
    }

    var highlightColor: Int
        get() = data.highlightColor
        set(color) {
            data.highlightColor = color
        }

    val inputLetter: String
        get() = data.inputLetters

    val inputSize: Int
        get() = data.inputSize

    fun getSearchType(): SearchType {
        return data.searchType
    }

    /**
     * Builds one line: the word with double letters expanded, an optional score, right padding so
     * entries line up, highlight spans over flagged runs and the score span; wordIndex indexes
     * words, groupIndex indexes wordGroups.
     */
    fun getStyledWord(groupIndex: Int, wordIndex: Int): CharSequence {
        val group: WordGroup = data.wordGroups[groupIndex]
        val word = data.words[wordIndex]
        val score: Int = data.scores[wordIndex]
        val properties =
            if (data.flags.isEmpty()) 0 else data.flags[wordIndex]
        val isScore: Boolean = isShowScore()
        val s = if (engine.wordList.containDoubleLetter) {
            WordUtil.expandDoubleLetters(String(word))
        } else {
            String(word)
        }
        var scoreString = ""
        if (isScore) {
            val b = StringBuilder()
            // A one-digit score gets a trailing space, so scores below 100 always take four chars,
            // e.g. "[7] " and "[12]", which the fixed four-char score span below depends on.
            if (score > 9) {
                b.append('[').append(score).append(']')
            } else {
                b.append('[').append(score).append("] ")
            }
            scoreString = b.toString()
        }
        // Padding target is computed from word.size, not from the expanded s, plus the group's
        // extraSpaces for double-letter lists.
        var maxLength = word.size + scoreString.length
        if (engine.wordList.containDoubleLetter) { // make all word display at right.
            maxLength += group.extraSpaces
        }
        val text = s + scoreString
        val string = SpannableString(if (maxLength > text.length) text.padEnd(maxLength) else text)
        if (properties != 0) {
            // Merges consecutive flagged positions into one span; e.g. properties 0b0110 on a
            // four-letter word gives a single span from at(1) to at(3).
            var start = -1
            // A double letter takes two chars of s, so a letter's place in s moves by those before it.
            val at = { k: Int -> if (s.length > word.size) k + (0..<k).count { word[it].isLowerCase() } else k }
            for (j in 0..<word.size) {
                if (isBitSet(properties, j)) {
                    if (start == -1) start = j
                } else {
                    if (start > -1) {
                        addHighlight(string, at(start), at(j))
                        start = -1
                    }
                }
            }
            // Closes a run that reaches the last letter, which the loop cannot close itself.
            if (start > -1) {
                addHighlight(string, at(start), at(word.size))
            }
        }
        if (isScore) {
            // Colors the four chars after the word, the width the score branch above produces for
            // scores below 100.
            string.setSpan(scoreSpan, s.length, s.length + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return string
    }

    var wordSorting: WordSorting
        get() = data.wordSorting
        set(sorting) {
            data.wordSorting = sorting
        }

    fun getWords(): List<CharArray> {
        return data.words
    }

    /**
     * Formula searches get LETTER grouping, ANAGRAM and PATTERN get NONE and all others get
     * LENGTH; clear then empties the lists, so this must run before any add.
     */
    fun initialize(
        searchType: SearchType,
        letters: String,
        size: Int,
        gameType: Int
    ) {
        data.searchType = searchType
        data.inputLetters = letters
        data.inputSize = size
        data.gameType = gameType
        setGrouping(
            if (searchType.isFormula()) {
                WordGrouping.LETTER
            } else if (searchType !== SearchType.ANAGRAM && searchType !== SearchType.PATTERN) {
                WordGrouping.LENGTH
            } else {
                WordGrouping.NONE
            }
        )
        clear()
    }

    /**
     * Loads the cached result in the background and reports success on the UI thread.
     */
    fun loadResultCache(context: Context, onResult: (Boolean) -> Unit) {
        // Replaces data as a whole; on a decode error data is reset to an empty ResultData, and
        // onResult gets true only when the file was read and decoded.
        doAsync {
            var isSuccess = false
            try {
                val cacheFile = File(context.cacheDir, "result")
                if (cacheFile.exists()) {
                    val string = cacheFile.readText()
                    data = Json.decodeFromString(ResultData.serializer(), string)
                    Log.d("Anagram-ResultCache", "Load success: ${data.words.size} words")
                    isSuccess = true
                    Analytics.logEventParam(null, "load_result_cache", "cache_name", cacheFile.name)
                } else {
                    Log.d("Anagram-ResultCache", "Cache file not exist, renew search")
                }
            } catch (e: Exception) {
                data = ResultData()
                Log.e("Anagram-ResultCache", "Load result cache error", e)
            }
            uiThread {
                onResult(isSuccess)
            }
        }
    }

    /**
     * Deletes any old file and writes the last toHtml output with the platform default charset;
     * IOExceptions are only logged.
     */
    fun saveHtml(filePath: String) {
        if (html.isNotEmpty()) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            try {
                val fos = FileOutputStream(file)
                OutputStreamWriter(fos).use { oswriter ->
                    oswriter.write(html.toString())
                }
                Log.d("Anagram", "Save result to $file")
            } catch (e: IOException) {
                Log.e("Anagram", "Error writing $file", e)
            }
        }
    }

    /**
     * Saves the result to the cache in the background unless it was already saved.
     */
    fun saveResultCache(context: Context) {
        // Only one "result" file exists, so each save replaces the previous search's cache; the
        // search-id check avoids rewriting the same result.
        val searchId = engine.getSearchId(getSearchType(), inputLetter, inputSize)
        if (searchId != lastCacheName) {
            doAsync {
                // Results over 5000 words are not cached.
                if (wordCount() <= 5000) {
                    try {
                        val cacheFile = File(context.cacheDir, "result")
                        if (cacheFile.exists()) {
                            cacheFile.delete()
                        }
                        val string = Json.encodeToString(ResultData.serializer(), data)
                        cacheFile.writeText(string)
                        lastCacheName = searchId
                        Log.d("Anagram-ResultCache", "Save success : ${data.words.size} words")
                    } catch (e: Exception) {
                        Log.w("Anagram-ResultCache", "Save error : ${e.message}")
                        Analytics.logEvent(context, "save_result_cache_error")
                        e.printStackTrace()
                    }
                } else {
                    Log.w(
                        "Anagram-ResultCache",
                        "Total words is too large (${data.words.size}), skip saveResultCache"
                    )
                }
            }
        } else {
            Log.d("Anagram-ResultCache", " $searchId already saved")
        }
    }

    /**
     * @param sorting group sorting to apply
     * @return true if the groups were re-sorted
     */
    fun sortGroups(sorting: GroupSorting): Boolean {
        // Formula searches re-sort even when the sorting is unchanged; with NONE grouping or no
        // groups the new sorting is stored but false is returned.
        if (data.groupSorting !== sorting || getSearchType().isFormula()) {
            data.groupSorting = sorting
            if (data.grouping !== WordGrouping.NONE && data.wordGroups.isNotEmpty()) {
                try {
                    when (data.grouping) {
                        WordGrouping.LENGTH -> if (data.groupSorting == GroupSorting.LENGTH_ASC) {
                            // Names compare as numbers, so "10" follows "9"; a non-numeric name
                            // throws and is logged, returning false.
                            data.wordGroups.sortWith(compareBy { it.name.toInt() })
                        } else {
                            data.wordGroups.sortWith(compareByDescending { it.name.toInt() })
                        }
                        // LETTER groups always sort by name ascending, whatever the sorting value.
                        WordGrouping.LETTER -> data.wordGroups.sortWith(compareBy { it.name })
                        else -> {}
                    }
                    return true
                } catch (e: Exception) {
                    Log.e("Anagram", "sortGroups error", e)
                }
            }
        }
        return false
    }

    /**
     * The index is taken before the append, so it matches the new word's position in words, flags
     * and scores.
     */
    fun add(word: CharArray, properties: Int) {
        val wordIndex: Int = data.words.size
        data.words.add(word)
        data.flags.add(properties)

        // Only LETTER grouping keys on the marked letters; NONE and LENGTH both key on the length.
        val category = if (data.grouping === WordGrouping.LETTER) {
            getLetterCategory(word, properties)
        } else {
            word.size.toString()
        }

        var group: WordGroup? = findGroup(category)
        if (group == null) {
            group = WordGroup(data.grouping, category, data.groupSorting, data.gameType)
            data.wordGroups.add(group)
        }

        var score = 0
        if (engine.wordList.containDoubleLetter) {
            engine.wordGames.getWordProperty(word)
            val wordScore = WordGames.WordProperty
            score = wordScore.score
            data.scores.add(score)
            if (wordScore.extraSpacesNeed > group.extraSpaces) {
                group.extraSpaces = wordScore.extraSpacesNeed
            }
        } else {
            score = engine.wordGames.getScore(word)
            data.scores.add(score)
        }
        // With LETTER grouping every item in a group shares the same marked letters, and the first
        // word's score becomes the group's.
        if (data.grouping === WordGrouping.LETTER && group.items.isEmpty()) {
            group.wordScore = score // this for first iteration
        }
        group.items.add(wordIndex)
    }

    /**
     * @param sorting word sorting to apply
     * @return true if the words were re-sorted
     */
    fun sortWords(sorting: WordSorting): Boolean {
        // Runs only when the sorting changes; each group's index list is reordered in place and
        // the words list itself is untouched.
        if (data.wordSorting !== sorting) {
            data.wordSorting = sorting
            for (group in data.wordGroups) {
                try {
                    when (sorting) {
                        // Sorting indices ascending restores the order in which words were added.
                        WordSorting.ALPHABET -> group.items.sort()
                        WordSorting.SCORE_ASC -> group.items.sortWith { o1: Int, o2: Int ->
                            data.scores[o1].compareTo(data.scores[o2])
                        }
                        WordSorting.SCORE_DESC -> group.items.sortWith { o1: Int, o2: Int ->
                            data.scores[o2].compareTo(data.scores[o1])
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Anagram", "sortWords error", e)
                }
            }
            return true
        }
        return false
    }

    /**
     * Sorting changes state, so repeated calls with the same arguments skip the re-sort (except
     * for formula searches); the returned value is the reused builder, which the next call
     * overwrites.
     */
    fun toHtml(groupSort: GroupSorting, wordSort: WordSorting, fontSize: Int): CharSequence {
        Log.w("Anagram", "toHtml")
        html.setLength(0)
        System.gc()
        html.append(getHtmlHeader(getAllowWordSelection(), fontSize))
        sortGroups(groupSort)
        sortWords(wordSort)
        for (group in data.wordGroups) {
            itemsToHtml(html, group, group.items)
        }
        html.append(HTML_END)
        return html
    }

    fun wordCount(): Int {
        return data.words.size
    }

    /**
     * SORT_* values pair up: 0x00 for alphabet and ascending, 0x01 for score descending and
     * descending.
     */
    companion object {
        private const val HIGHLIGHT_BACKGROUND = "rgba(0,0,0,0)"
        const val SORT_SCORE_DESC: Int = 0x01
        const val SORT_ALPHABET: Int = 0x00
        const val SORT_ASCENDING: Int = 0x00
        const val SORT_DESCENDING: Int = 0x01

        private const val JQUERY = "jquery-3.4.1.min.js"
        private const val HTML_SPACE = "&nbsp;"
        private const val LENGTH_HEADER = "<h>%s-Letters (%d)</h><br>"
        private const val HTML_JS_HEADER = (
            "<script type='text/javascript' src='file:///android_asset/" + JQUERY + "'></script>\n"
                + "<script type='text/javascript' src='file:///android_asset/wordutil.js'></script>\n"
            )
        /**
         * Seven placeholders, filled in order by getHtmlHeader; the page has no closing tags until
         * HTML_END is appended.
         */
        private const val HTML_BEGIN = """<html>
<head>
%s<style type="text/css">
	h {color:#723900; font-weight:bold; }
	w {color:%s; background-color: rgba(0,0,0,0); }
	w:selection {background:#FF6600; color:white; }
	w:active {color:white; }
   y {color:%s; background-color: %s; }
   m {color:%s; background-color: %s; }
	x {color:#D2691E; }
	z {color:black; }
	z:active {background-color:#33b5e5; color:white; }
	z:selection {background-color:#33b5e5; color:white; }
</style>
</head>

<body style="font-size:%dpx; font-family:Monaco,Courier,monospace;">

"""
        private const val HTML_END = """</body>
</html>"""
        /**
         * The same color as the x rule in HTML_BEGIN, so scores look alike in both renderings.
         */
        private val scoreColor: Int = Color.rgb(0xD2, 0x69, 0x1E)
        /**
         * One shared span instance is set on every styled word that shows a score.
         */
        val scoreSpan = ForegroundColorSpan(scoreColor)
    }
}
