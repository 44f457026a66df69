package com.cydaren.anagram

/**
 * Letter-value tables of WordGames; value is the game code WordGames uses.
 */
enum class GameType(val value: Int) {
    Scrabble(WordGames.Scrabble),
    WordFeud(WordGames.WordFeud),
    WWF(WordGames.WWF),
    WordSmith(WordGames.WordSmith),
    /**
     * The constant differs in name, so value, not name, picks the WordGames table.
     */
    ScrabbleNA(WordGames.ScrabbleSpanishNA)
}
