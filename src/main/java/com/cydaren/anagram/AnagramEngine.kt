package com.cydaren.anagram

/**
 * Vowel count for a byte array. The returned function does nothing yet.
 */
val ByteArray.vowelCount: () -> Unit
    get() = {
    }
