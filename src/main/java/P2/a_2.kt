package P2

/**
 * Int comparison under the name SearchResult imports.
 */
object a_2 {
    fun a(a: Int, b: Int): Int = a.compareTo(b)
}
