/*
 * Scores words for several word games and languages. An integer game code in gamesType selects the
 * rules, and its setter keeps the GameType enum in gameType in step. The constructor picks a
 * default code and a per-language table of A–Z letter values from lang. getScore sums letter
 * values from those tables, or from character-keyed maps for the two Spanish codes.
 * getWordProperty stores a score, a double-letter count and an extra-space count in the
 * WordProperty object, which all instances share.
 */
package com.cydaren.anagram

import android.util.Log

class WordGames(val lang: String) {
  /**
   * Enum key into points, derived from gamesType by its setter; it starts as GameType.Scrabble.
   */
  var gameType = GameType.Scrabble

  var gamesType = Scrabble
    set(value) {
      field = value
      // Codes with no branch here, including ScrabbleFrench (5) and ScrabbleSpanish (7), fall to
      // GameType.Scrabble; the Spanish codes score from their own maps and never read points.
      gameType = when (value) {
        WordFeud -> GameType.WordFeud
        WWF -> GameType.WWF
        WordSmith -> GameType.WordSmith
        ScrabbleSpanishNA -> GameType.ScrabbleNA
        else -> GameType.Scrabble
      }
    }

  // Letter values from A to Z for each game type
  private val English_Points = mapOf(
    Pair(GameType.Scrabble, intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10)),
    Pair(GameType.WordFeud, intArrayOf(1, 4, 4, 2, 1, 4, 3, 4, 1, 10, 5, 1, 3, 1, 1, 4, 10, 1, 1, 1, 2, 4, 4, 8, 4, 10)),
    Pair(GameType.WWF, intArrayOf(1, 4, 4, 2, 1, 4, 3, 3, 1, 10, 5, 2, 4, 2, 1, 4, 10, 1, 1, 1, 2, 5, 4, 8, 3, 10)),
    Pair(GameType.WordSmith, intArrayOf(1, 4, 4, 2, 1, 5, 3, 3, 1, 7, 6, 2, 2, 2, 1, 4, 10, 1, 1, 1, 1, 5, 4, 7, 3, 10))
  )
  private val French_Points = mapOf(
    Pair(GameType.Scrabble, intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4, 10, 10, 10, 10)),
    Pair(GameType.WordFeud, intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 2, 2, 1, 1, 3, 8, 1, 1, 1, 1, 5, 10, 10, 10, 10))
  )
  private val Dutch_Points = mapOf(
    Pair(GameType.Scrabble, intArrayOf(1, 3, 5, 2, 1, 4, 3, 4, 1, 4, 3, 3, 3, 1, 1, 2, 10, 2, 2, 2, 4, 4, 5, 8, 8, 4)),
    Pair(GameType.WordFeud, intArrayOf(1, 4, 5, 2, 1, 4, 3, 4, 2, 4, 3, 3, 3, 1, 1, 4, 10, 2, 2, 2, 2, 4, 5, 8, 8, 5))
  )
  /**
   * Assigned in init from lang; any language other than en, fr or nl gets an empty map, so every
   * letter adds 0 for the non-Spanish codes.
   */
  private lateinit var points: Map<GameType, IntArray>
  // Lowercase letters are double-letter tiles
  private val spanishPoints: Map<Char, Int>
  private val spanishNAPoints: Map<Char, Int>
  fun getScore(word: CharArray): Int {
    if (gamesType == NONE) return 0
    var score = 0
    // The Spanish codes score by character lookup so 'Ñ' and the lowercase double-letter tiles
    // count; any other character adds 0.
    if (gamesType == ScrabbleSpanish) {
      for (ch in word) score += (spanishPoints[ch] ?: 0)
    } else if (gamesType == ScrabbleSpanishNA) {
      for (ch in word) score += (spanishNAPoints[ch] ?: 0)
    } else {
      for (i in word.indices) {
        val index = word[i].code
        // Only uppercase A–Z (codes 65–90) count; e.g. "CAT" with English Scrabble gives 3 + 1 + 1
        // = 5, while lowercase letters add nothing.
        if (index < 65 || index >= 91) continue
        // A game type with no entry in points, such as WWF with the French tables, adds 0.
        score += points[gameType]?.get(index - 65) ?: 0
      }
    }
    return score
  }

  /**
   * Results go into WordProperty rather than a return value, so callers read them right after this
   * call, and the next call overwrites them; for non-Spanish codes doubleLetterCount stays 0.
   */
  fun getWordProperty(word: CharArray) {
    WordProperty.score = 0
    WordProperty.doubleLetterCount = 0
    if (gamesType == ScrabbleSpanish) {
      for (ch in word) {
        WordProperty.score += (spanishPoints[ch] ?: 0)
        if (ch.isLowerCase()) WordProperty.doubleLetterCount++
      }
    } else if (gamesType == ScrabbleSpanishNA) {
      for (ch in word) {
        WordProperty.score += (spanishNAPoints[ch] ?: 0)
        if (ch.isLowerCase()) WordProperty.doubleLetterCount++
      }
    } else WordProperty.score = getScore(word)
    WordProperty.extraSpacesNeed = WordProperty.doubleLetterCount
    // One extra space per double-letter tile plus one once the score reaches two digits; e.g.
    // Spanish "cASA" scores 5 + 1 + 1 + 1 = 8 with one extra space, and "ZA" scores 11 with one.
    if (WordProperty.score > 9) WordProperty.extraSpacesNeed++
  }

  object WordProperty {
    var score = 0
    var doubleLetterCount = 0
    var extraSpacesNeed = 0
  }

  init {
    // Assigns through the setter so gameType follows; the initializer of gamesType sets the field
    // directly without running it. French and Dutch both start on code 5.
    gamesType = if ("fr" == lang || "nl" == lang) ScrabbleFrench else if ("es" == lang) ScrabbleSpanish else Scrabble
    points = when (lang) {
      "en" -> English_Points
      "fr" -> French_Points
      "nl" -> Dutch_Points
      else -> emptyMap()
    }
    Log.d("Anagram", "GameType: $lang/$gamesType\n$points")
    spanishPoints =
      mapOf(
        Pair('A',
          1),
        Pair('B', 3), Pair('C',
          3),
        Pair('D', 2), Pair('E', 1),
        Pair('F', 4),
        Pair('G', 2), Pair('H',
          4),
        Pair('I', 1), Pair('J', 8), Pair('K', 0),
        Pair('L', 1), Pair('M',
          3),
        Pair('N', 1), Pair('O', 1),
        Pair('P', 3),
        Pair('Q', 5), Pair('R',
          1),
        Pair('S', 1), Pair('T', 1), Pair('U', 1),
        Pair('V', 4), Pair('W',
          0),
        Pair('X', 8), Pair('Y', 4), Pair('Z', 10),
        Pair('Ñ', 8), Pair('c', 5), Pair('l', 8),
        Pair('r', 8)
      )
    spanishNAPoints =
      mapOf(
        Pair('A',
          1),
        Pair('B', 3), Pair('C',
          4),
        Pair('D', 4), Pair('E', 1),
        Pair('F', 4),
        Pair('G', 2), Pair('H',
          4),
        Pair('I', 1), Pair('J', 6), Pair('K', 8),
        Pair('L', 1), Pair('M',
          3),
        Pair('N', 1), Pair('O', 1),
        Pair('P', 3),
        Pair('Q', 8), Pair('R',
          1),
        Pair('S', 1), Pair('T', 1), Pair('U', 1),
        Pair('V', 4), Pair('W',
          8),
        Pair('X', 8), Pair('Y', 4), Pair('Z', 10),
        Pair('Ñ', 8), Pair('c', 0), Pair('l', 8),
        Pair('r', 8)
      )
  }

  override fun toString(): String {
    // e.g. "Scrabble-en" for a default English instance.
    return gameType.name + "-" + lang
  }

  companion object {
    /**
     * Several names share one code (2, 3 and 5), so they are interchangeable wherever codes are
     * compared.
     */
    const val NONE = 0
    const val Scrabble = 1
    const val WordFeud = 2
    const val FR_WordFeud = 2
    const val NL_WordFeud = 2
    const val WWF = 3
    const val WordsWithFriends = 3
    const val WordSmith = 4
    const val FR_Scrabble: Int = 5
    const val NL_Scrabble: Int = 5
    const val ScrabbleFrench: Int = 5
    const val ScrabbleDutch: Int = 5
    const val ScrabbleSpanish = 7
    const val ScrabbleSpanishNA = 8
    fun getName(gameType: Int): String {
      // Codes index GAME_NAMES directly; any code outside 0..9 gives an empty string.
      return if (gameType in 0..9) GAME_NAMES[gameType] else ""
    }

    private val GAME_NAMES =
      arrayOf("Undefined",
        "Scrabble",
        "WordFeud",
        "WordsWithFriends",
        "WordSmith",
        "ScrabbleFrench",
        "ScrabbleDutch",
        "ScrabbleSpanish",
        "ScrabbleSpanishNA", "ScrabbleItalian")
  }
}
