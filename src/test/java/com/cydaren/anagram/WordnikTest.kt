/*
 * Tests Wordnik.fetchDefinitions against the local DefinitionServer and against small HttpServer
 * instances that answer a fixed body. fetch builds a Wordnik for one port with the canonical flag
 * given and fixed other arguments, then looks up one word. The tests check which entries are kept,
 * that an answer of the wrong shape raises Wordnik.ApiException, and that the canonical flag
 * reaches the request's query.
 */
package com.cydaren.anagram

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import wordnik.DefinitionServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WordnikTest {
    private val server = DefinitionServer.start(0)

    @After
    fun stop() = server.stop()

    private fun fetch(word: String, canonical: Boolean = true, port: Int = server.port) =
        Wordnik("http://127.0.0.1:$port/v4/word.json/{word}/definitions", "", canonical, false, false, 10)
            .fetchDefinitions(word)

    @Test
    fun properNounsAreLeftOutOfCanonicalLookupsOnly() {
        // mark has noun, verb and proper noun entries, and the proper noun one stays only with
        // canonical set to false.
        assertEquals(listOf("noun", "verb"), fetch("mark").map { it.partOfSpeech })
        assertEquals(listOf("noun", "verb", "proper noun"), fetch("mark", false).map { it.partOfSpeech })
    }

    @Test
    fun entriesWithoutTextAreSkipped() {
        assertEquals(listOf("To put something in a place.", "A group of things that belong together."),
            fetch("set").map { it.text })
    }

    /** A server that answers [body] to every request and keeps each request's query. */
    private fun answering(body: String, queries: MutableList<String> = mutableListOf()) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The query is recorded before answering. A response length of 0 makes HttpServer send
            // a chunked body of any length.
            createContext("/") { queries.add(it.requestURI.query); it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            start()
        }

    @Test
    fun malformedAnswerBecomesApiException() {
        // A JSON array of plain strings instead of definition entries.
        val bad = answering("[\"cat\"]")
        try {
            assertThrows(Wordnik.ApiException::class.java) { fetch("cat", port = bad.address.port) }
        } finally {
            bad.stop(0)
        }
    }

    @Test
    fun useCanonicalFollowsTheSetting() {
        val queries = mutableListOf<String>()
        val echo = answering("[]", queries)
        try {
            fetch("cats", true, echo.address.port)
            fetch("cats", false, echo.address.port)
        } finally {
            echo.stop(0)
        }
        // One query per fetch in call order, and each one's useCanonical value is cut out up to
        // the next ampersand.
        assertEquals(listOf("true", "false"), queries.map { it.substringAfter("useCanonical=").substringBefore('&') })
    }
}
