package com.cydaren.anagram

import kotlinx.serialization.Serializable

/**
 * Order of the words inside a group; the position is the one the WordSorting setting stores.
 */
@Serializable
enum class WordSorting {
    /**
     * The stored value is the position, so reordering or inserting entries changes what saved
     * settings mean.
     */
    ALPHABET,
    SCORE_ASC,
    SCORE_DESC
}
