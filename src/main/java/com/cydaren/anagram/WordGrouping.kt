/*
 * Grouping modes that decide how WordGroup builds its header and orders groups.
 */
package com.cydaren.anagram

enum class WordGrouping {
    NONE,
    LENGTH,
    LETTER
}
