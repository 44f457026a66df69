package q1

import util.AsyncContext
import util.doAsync
import util.uiThread

/**
 * util's doAsync and uiThread under the name SearchResult imports: i runs task in the background,
 * k runs f back on the UI thread.
 */
object i {
    fun <T> i(receiver: T, task: AsyncContext<T>.() -> Unit) = receiver.doAsync(task)

    fun <T> k(context: AsyncContext<T>, f: (T) -> Unit): Boolean = context.uiThread(f)
}
