package com.cydaren.scrabbleexpert

// Default listener that ignores word selections
internal object DefaultWordSelectListener : (String) -> Unit {
    /**
     * Does nothing, so firing a selection before a listener is set is harmless.
     */
    override fun invoke(word: String) {
    }
}
