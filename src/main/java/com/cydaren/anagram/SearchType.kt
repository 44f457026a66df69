package com.cydaren.anagram

import kotlinx.serialization.Serializable

/**
 * The kinds of search, each at its position in R.array.SearchType; the name is the id that the
 * DefaultSearchMode setting stores (R.array.SearchTypeIds).
 */
@Serializable
enum class SearchType(val resourcePosition: Int) {
    /**
     * Each position must match the entry's place in R.array.SearchType.
     */
    BUILD(0),
    ANAGRAM(1),
    PATTERN(2),
    STARTS_WITH(3),
    ENDS_WITH(4),
    CONTAINS(5),
    CONTAIN_LETTERS(6),
    FORMULA7(7),
    FORMULA8(8),
    BY_LENGTH(9),
    Q_WITHOUT_U(10),
    /**
     * Matches no resource position; it is what fromResourcePosition returns when nothing matches,
     * and it makes a search find nothing.
     */
    UNKNOWN(-1);

    /** A picked size starts the search. */
    fun isOnlySizeRequire(): Boolean = this == BY_LENGTH

    /** The typed letters are not used. */
    fun isNoLettersRequire(): Boolean = this == BY_LENGTH || this == Q_WITHOUT_U

    /** The word length follows from the letters, so the size goes back to any. */
    fun isNoSizeRequire(): Boolean = this == ANAGRAM || this == PATTERN || isFormula() || this == Q_WITHOUT_U

    /** Searches as soon as it is selected (BY_LENGTH asks for a size first). */
    fun isNoInputRequire(): Boolean = isNoLettersRequire()

    /** A prefix, suffix or contained part may be a single letter. */
    fun isOneLetterAllow(): Boolean = this == STARTS_WITH || this == ENDS_WITH || this == CONTAINS

    /**
     * FORMULA7 and FORMULA8 differ only in the number of extra letters.
     */
    fun isFormula(): Boolean = this == FORMULA7 || this == FORMULA8

    /** The letters' order does not matter, so they are sorted. */
    fun isInputSortAllow(): Boolean =
        this == BUILD || this == ANAGRAM || this == CONTAIN_LETTERS || isFormula()

    companion object {
        fun getDefault(): SearchType = BUILD

        // A null or unknown id falls back to BUILD, not UNKNOWN, so a stale setting still gives a
        // working search.
        fun fromId(id: String?): SearchType = entries.firstOrNull { it.name == id } ?: getDefault()

        fun fromResourcePosition(position: Int): SearchType =
            entries.firstOrNull { it.resourcePosition == position } ?: UNKNOWN
    }
}
