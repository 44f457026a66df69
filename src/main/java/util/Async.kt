package util

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Holds the object a background task was started from, without keeping it alive.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * The threads are daemons, so pending tasks do not keep the process alive. Idle threads are
 * reused.
 */
private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

/**
 * Runs task on a background thread.
 */
fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit) {
    val context = AsyncContext(WeakReference(this))
    // The task holds only the weak reference, so the caller can be collected while it runs.
    executor.execute { context.task() }
}

/**
 * Posts f to the main looper with the referent; returns false, running nothing, once it is gone.
 */
fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // The referent is checked once here. After posting, the lambda holds it strongly, so f still
    // runs even if nothing else keeps it.
    val ref = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
