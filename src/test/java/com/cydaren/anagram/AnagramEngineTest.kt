/*
 * Runs AnagramEngine searches under Robolectric and checks the SearchResult they leave: the words,
 * their groups, the highlighted letters and scores of each styled word, sorting, word lists and
 * the result cache. find runs a search and gives its words as strings. styled finds the group
 * holding a word index and asks for that word's styled text. highlight and score read that text.
 * result is a getter, so each read gets the engine's current searchResult.
 */
package com.cydaren.anagram

import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnagramEngineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val engine = AnagramEngine(context)
    private val result get() = engine.searchResult

    private fun find(type: SearchType, letters: String, size: Int = 0): List<String> {
        // search returns the number of words found, which has to match the wordCount of the result
        // it filled.
        assertEquals(engine.search(context, type, letters, size), result.wordCount())
        return result.getWords().map { String(it) }
    }

    private fun styled(i: Int): Spanned =
        result.getStyledWord(result.getGroups().indexOfFirst { i in it.items }, i) as Spanned

    /** The highlighted letters of word i, and where the first one starts. */
    private fun highlight(i: Int): Pair<String, Int> {
        val s = styled(i)
        // The score is colored with the shared SearchResult.scoreSpan object, and it is left out
        // by identity so only letter highlights remain.
        val spans = s.getSpans(0, s.length, ForegroundColorSpan::class.java).filter { it !== SearchResult.scoreSpan }
        // Spans are joined in the order getSpans gives them. The start is the smallest span start,
        // or -1 with no highlight, as for REST built from TEARS? without the blank.
        return spans.joinToString("") { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)) } to
            (spans.minOfOrNull { s.getSpanStart(it) } ?: -1)
    }

    /**
     * A styled word carries its score in brackets, such as ANCHO[8], and the first bracketed
     * number is read.
     */
    private fun score(i: Int) = Regex("\\[(\\d+)]").find(styled(i).toString())!!.groupValues[1].toInt()

    private fun sorted(s: String) = s.toCharArray().sorted().joinToString("")

    @Test
    fun buildsWordsFromLettersWithABlank() {
        // sortLetters puts the letters in the order a build search takes, and ? is the blank tile.
        val words = find(SearchType.BUILD, WordUtil.sortLetters("TEARS?"))
        assertTrue(words.containsAll(listOf("TREATS", "STREAM", "REST", "AT")))
        for (group in result.getGroups()) {
            // Each group's name is the length of every word it lists.
            assertTrue(group.items.all { words[it].length == group.name.toInt() })
        }
        // A new result comes shortest group first
        assertEquals(listOf("2", "3", "4", "5", "6"), result.getGroups().map { it.name })
        // TREATS takes the blank for its second T, STREAM for its M
        assertEquals("T" to 4, highlight(words.indexOf("TREATS")))
        assertEquals("M" to 5, highlight(words.indexOf("STREAM")))
        assertEquals("" to -1, highlight(words.indexOf("REST")))
    }

    @Test
    fun eachSearchTypeFindsItsWords() {
        val anagrams = find(SearchType.ANAGRAM, "?AERST")
        assertTrue(anagrams.containsAll(listOf("TREATS", "MASTER")) && anagrams.all { it.length == 6 })
        assertEquals("M" to 0, highlight(anagrams.indexOf("MASTER")))
        // In a pattern ? fills one place, so C?T gives exactly CAT and CUT.
        assertEquals(listOf("CAT", "CUT"), find(SearchType.PATTERN, "C?T"))

        for ((type, part) in listOf(SearchType.STARTS_WITH to "PRE", SearchType.ENDS_WITH to "ING", SearchType.CONTAINS to "ATC")) {
            val words = find(type, part)
            assertTrue(words.isNotEmpty())
            words.forEachIndexed { i, w ->
                val at = highlight(i)
                assertEquals(part, at.first)
                // For ENDS_WITH the search starts three from the end, where the three-letter part
                // must sit even if it also occurs earlier in the word.
                assertEquals(w.indexOf(part, if (type == SearchType.ENDS_WITH) w.length - 3 else 0), at.second)
            }
        }
        // The two letters may be highlighted apart and in either order, so they are compared
        // sorted.
        find(SearchType.CONTAIN_LETTERS, "EX").indices.forEach { assertEquals("EX", sorted(highlight(it).first)) }

        // Formulas group the words by their extra letters
        for ((type, six) in listOf(SearchType.FORMULA7 to "EINRST", SearchType.FORMULA8 to "AEINRT")) {
            val words = find(type, six)
            val extras = if (type == SearchType.FORMULA7) 1 else 2
            assertTrue(words.isNotEmpty() && words.all { it.length == 6 + extras })
            for (group in result.getGroups()) {
                // FORMULA7 adds one letter to the six and FORMULA8 two. A group named EX would
                // hold the anagrams of the six plus E and X.
                assertEquals(extras, group.name.length)
                group.items.forEach { assertEquals(sorted(words[it]), sorted(six + group.name)) }
            }
        }

        // Size filter, and the cap on the word size
        assertTrue(find(SearchType.BUILD, "?AERST", 5).let { it.isNotEmpty() && it.all { w -> w.length == 5 } })
        // By-length search ignores the letters given, here a space, and gives the two-letter
        // words; the first five are checked.
        assertEquals(listOf("AD", "AM", "AN", "AS", "AT"), find(SearchType.BY_LENGTH, " ", 2).take(5))
        // The cap holds for later searches, so six tiles then build words of four letters at most.
        engine.setMaxWordSize(4)
        assertTrue(find(SearchType.BUILD, "?AERST").all { it.length <= 4 })
        // UNKNOWN finds nothing.
        assertEquals(0, engine.search(context, SearchType.UNKNOWN, " ", 0))
    }

    @Test
    fun spanishDoubleLettersAreOneTileAndScored() {
        // The English list has no double letters and leaves the word as it is.
        assertEquals("CHILL", engine.wordList.doubleToSingleLetters("CHILL"))
        engine.setWordList("spanish")
        val list = engine.wordList
        // The Spanish list turns CH, LL and RR into one lowercase letter each, so CHALLARR becomes
        // c, A, l, A, r.
        assertEquals("cAlAr", list.doubleToSingleLetters("CHALLARR"))
        assertEquals(listOf("ANcO"), find(SearchType.PATTERN, list.doubleToSingleLetters("ANCH?")))
        // The styled word writes the double letter out again and ends with its score and a space.
        assertEquals("ANCHO[8] ", styled(0).toString())
        assertEquals(listOf("AÑO"), find(SearchType.PATTERN, "AÑO"))
        assertEquals(10, score(0))
        // LL in LLAMAR becomes the single tile l.
        assertTrue(find(SearchType.BUILD, list.doubleToSingleLetters("LLAMAR")).contains("lAMAR"))
        // The highlight falls on the written-out double letter
        assertEquals("RR" to 1, highlight(find(SearchType.CONTAINS, "r").indexOf("ErOR")))
        // Scrabble for North America values CH at 0
        engine.wordGames.gamesType = WordGames.ScrabbleSpanishNA
        // Searching again scores the same word under the new game type, and ANCHO goes from 8 to
        // 3.
        find(SearchType.PATTERN, "ANcO")
        assertEquals(3, score(0))
        engine.setWordList("unknown")
        // An unknown list name falls back to english.
        assertEquals("english", engine.wordList.name)
    }

    @Test
    fun sortsWordsByScoreAndGroupsByLength() {
        find(SearchType.BUILD, "?AERST")
        // sortWords returns true when it has sorted. Order is checked within each group, because
        // groups keep their own order.
        assertTrue(result.sortWords(WordSorting.SCORE_DESC))
        result.getGroups().forEach { g -> assertEquals(g.items.map { score(it) }.sortedDescending(), g.items.map { score(it) }) }
        result.sortWords(WordSorting.SCORE_ASC)
        result.getGroups().forEach { g -> assertEquals(g.items.map { score(it) }.sorted(), g.items.map { score(it) }) }
        result.sortWords(WordSorting.ALPHABET)
        // Alphabetical order shows as ascending word indexes in each group, the order getWords
        // gives.
        result.getGroups().forEach { g -> assertEquals(g.items.sorted(), g.items) }
        assertTrue(result.sortGroups(GroupSorting.LENGTH_DESC))
        // ?AERST builds words of lengths 2 to 6, one group each.
        assertEquals((6 downTo 2).map { "$it" }, result.getGroups().map { it.name })
        result.sortGroups(GroupSorting.LENGTH_ASC)
        assertEquals((2..6).map { "$it" }, result.getGroups().map { it.name })
    }

    @Test
    fun resultCacheIsWrittenAndReadBack() {
        val words = find(SearchType.ANAGRAM, "?AERST")
        val file = File(context.cacheDir, "result")
        // Deleting first means the wait below can only see the file this save writes.
        file.delete()
        result.saveResultCache(context)
        // The save is not finished when it returns, so the file is polled until its text ends with
        // a closing brace.
        waitFor { file.exists() && file.readText().endsWith("}") }

        val other = AnagramEngine(context).searchResult
        var loaded: Boolean? = null
        // loadResultCache reports through its callback, here true for a cache read back.
        other.loadResultCache(context) { loaded = it }
        waitFor { loaded != null }
        assertEquals(true, loaded)
        // The words, the search type and the input letters all come back from the file into a
        // second engine.
        assertEquals(words, other.getWords().map { String(it) })
        assertEquals(SearchType.ANAGRAM, other.getSearchType())
        assertEquals("?AERST", other.inputLetter)
    }

    /**
     * Polls every 10 ms for up to five seconds, running the main looper's tasks between polls, and
     * fails if the condition is still false.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }
}
