package com.cydaren.anagram

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Associated word metadata:

 * @property word the word being defined
 * @property partOfSpeech part of speech of the word
 * @property text word definition
 * @property dictionary Dictionary this word came from, serialized as "sourceDictionary"
 */
@Serializable
data class Definition(
    var word: String? = "",
    var partOfSpeech: String? = "",
    var text: String? = "",
    @SerialName("sourceDictionary")
    var dictionary: String? = "",
    var attribute: String? = ""
)
