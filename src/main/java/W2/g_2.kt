package W2

import java.io.File

/**
 * File helpers under the name SearchResult imports: e reads a file's text, h writes it, n deletes
 * the file.
 */
object g_2 {
    fun e(file: File): String = file.readText()

    fun h(file: File, text: String) = file.writeText(text)

    fun n(file: File): Boolean = file.delete()
}
