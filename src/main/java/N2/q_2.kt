package N2

/**
 * In-place list sorting under the name SearchResult imports: A natural order, B with a comparator.
 */
object q_2 {
    fun <T : Comparable<T>> A(list: MutableList<T>) = list.sort()

    fun <T> B(list: MutableList<T>, comparator: Comparator<in T>) = list.sortWith(comparator)
}
