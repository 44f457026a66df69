package Y2

/**
 * The (Boolean) -> Unit callback type under the name SearchResult imports.
 */
typealias l_2 = (Boolean) -> Unit
