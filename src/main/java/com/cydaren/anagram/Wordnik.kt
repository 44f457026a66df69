/*
 * Fetches definitions for one word over HTTP as a JSON array and turns each usable entry into a
 * Definition. fetchDefinitions normalizes the word, picks the URL template and key, and appends
 * the query options from the constructor. It then reads the response synchronously, so calls
 * belong off the main thread. A not-found response yields an empty list, connection failures
 * propagate unchanged, and other failures are wrapped in ApiException.
 */
package com.cydaren.anagram

import android.net.Uri
import android.util.Log
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

// Loads word definitions from the Wordnik API
class Wordnik(
    private val apiUrl: String,
    private val apiKey: String,
    private val canonical: Boolean,
    private val includeTags: Boolean,
    private val includeRelated: Boolean,
    private val limit: Int
) {
    private val tag = "Wordnik"
    private val urlTemplate = "https://api.wordnik.com/v4/word.json/{word}/definitions"
    /**
     * Sent as api_key only when apiUrl is blank, paired with urlTemplate.
     */
    private val defaultApiKey = "YOUR_WORDNIK_API_KEY"
    private val sourceDictionaries = "all"

    fun fetchDefinitions(word: String): List<Definition> {
        val cleanWord = if (canonical)
            word.lowercase(Locale.getDefault())
        else
            word

        // Build URL
        var url = apiUrl
        if (apiUrl.isBlank())
            url = urlTemplate
        // The word goes into the {word} slot, and an apiUrl without that slot is used unchanged.
        url = url.replace("{word}", cleanWord)

        // Build API Key
        val key = if (apiUrl.isBlank())
            defaultApiKey
        else
            apiKey

        // Prepare parameter
        url = Uri.parse(url)
            .buildUpon()
            .appendQueryParameter("limit", "$limit")
            .appendQueryParameter("sourceDictionaries", sourceDictionaries)
            .appendQueryParameter("useCanonical", if (canonical) "true" else "false")
            .appendQueryParameter("includeTags", if (includeTags) "true" else "false")
            .appendQueryParameter("includeRelated", if (includeRelated) "true" else "false")
            .appendQueryParameter("api_key", key)
            .build()
            .toString()

        try {
            // An HTTP 404 surfaces here as FileNotFoundException from the connection's input
            // stream.
            val json = String(URL(url).readBytes(), Charsets.UTF_8)
            val array = JSONArray(json)
            val result = mutableListOf<Definition>()
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)

                // Validate
                if (!jsonObject.has("text"))
                    continue

                val def = Definition()

                // Load data
                def.partOfSpeech = if (!jsonObject.isNull("partOfSpeech"))
                    jsonObject.getString("partOfSpeech")
                else ""

                // Exclude proper noun
                if (canonical && def.partOfSpeech!!.contains("proper noun"))
                    continue

                def.text = jsonObject.getString("text")

                val sourceDictionary = if (jsonObject.has("sourceDictionary"))
                    jsonObject.getString("sourceDictionary")
                else ""

                val attributionText = if (jsonObject.has("attributionText"))
                    jsonObject.getString("attributionText")
                else ""

                result.add(def)
            }
            return result
        } catch (e : FileNotFoundException) {
            // Ignore not found result
            Log.w(tag, e.message)
            // Return empty result
            return listOf()
        } catch (e: ConnectException) {
            // Rethrown before the generic catch, so callers can tell a refused connection from an
            // ApiException.
            throw e
        } catch (e: JSONException) {
            e.printStackTrace()
            throw ApiException("Wrong definition result (${e.message})", e)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any other failure, such as a malformed URL or another I/O error, is wrapped with the
            // original cause.
            throw ApiException("Load definition failed", e)
        }
    }

    class ApiException(detailMessage: String, throwable: Throwable): Exception(detailMessage, throwable)
}
