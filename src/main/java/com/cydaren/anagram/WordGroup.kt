/*
 * Holds one named group of word indices from a result list, with a styled header and an ordering.
 * groupType decides both how getStyledText renders the header and how compareTo orders groups.
 * Equality and hashing use name alone, so two groups with the same name act as the same key in
 * hashed collections.
 */
package com.cydaren.anagram

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

import kotlinx.serialization.Serializable

@Serializable
class WordGroup(
  private val groupType: WordGrouping,
  val name: String,
  private var sorting: GroupSorting,
  private val gameType: Int
) : Comparable<WordGroup> {
  /**
   * Word indices collected into this group; its size appears in the LENGTH header.
   */
  val items: MutableList<Int> = mutableListOf()
  var wordScore = 0
  var extraSpaces = 0
  override fun equals(other: Any?): Boolean {
    // Also equal to a String holding the same name.
    return if (other is WordGroup) other.name.equals(
      name
    ) else if (other is String) other.equals(
      name
    ) else false
  }

  fun getStyledText(): CharSequence {
    if (groupType == WordGrouping.LETTER) {
      val string: SpannableString
      if (gameType != WordGames.NONE) {
        string = SpannableString("$name [$wordScore]")
        string.setSpan(
          boldSpan, 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Span covers " [" + digits + "]", which is digits + 3 characters; e.g. name "A" with
        // score 12 gives "A [12]", spanning 1 to 6.
        string.setSpan(
          SearchResult.scoreSpan, name.length, name.length + wordScore.toString().length + 3,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        string.setSpan(
          monospace, 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
      } else {
        string = SpannableString(name)
        string.setSpan(boldSpan, 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      return string
    } else if (groupType == WordGrouping.LENGTH) {
      // e.g. name "5" with three items gives "5-Letters (3)", all bold.
      val string = SpannableString("$name-Letters (${items.size})")
      string.setSpan(
        boldSpan, 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      return string
    }
    // NONE grouping has no header text.
    return ""
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }

  override fun compareTo(other: WordGroup): Int {
    var result = 0
    when (groupType) {
      WordGrouping.LENGTH -> {
        // LENGTH groups need numeric names, since toInt throws NumberFormatException otherwise.
        val size = name.toInt()
        val otherSize = other.name.toInt()
        if (size != otherSize) {
          // LENGTH_DESC puts larger lengths first (5 against 7 returns 1) and LENGTH_ASC smaller
          // first; any other sorting returns -1 for differing sizes, and equal sizes give 0.
          result =
            if (sorting == GroupSorting.LENGTH_DESC && size < otherSize ||
              sorting == GroupSorting.LENGTH_ASC && size > otherSize
            ) 1 else -1
        }
      }
      WordGrouping.LETTER -> result = name.compareTo(other.name)
      else -> result = 0
    }
    return result
  }

  companion object {
    private val boldSpan = StyleSpan(Typeface.BOLD)
    private val monospace = TypefaceSpan("monospace")
  }
}
