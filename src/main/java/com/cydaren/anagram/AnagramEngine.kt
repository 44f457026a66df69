package com.cydaren.anagram

/**
 * Vowel count for a byte array. The returned function does nothing yet.
 */
val ByteArray.vowelCount: () -> Unit
    get() = {
    }

/**
 * True when bit index of flag is set; SearchResult reads the highlight flags with it.
 */
internal fun isBitSet(flag: Int, index: Int): Boolean = WordUtil.isFlagSet(flag, index)
