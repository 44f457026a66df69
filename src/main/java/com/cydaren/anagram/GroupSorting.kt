package com.cydaren.anagram

import kotlinx.serialization.Serializable

/**
 * Order of the length groups; the position is the one the LengthSorting setting stores.
 */
@Serializable
enum class GroupSorting {
    /**
     * The stored setting is the position, so reordering these entries changes what saved values
     * mean.
     */
    LENGTH_ASC,
    LENGTH_DESC
}
