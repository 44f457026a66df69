package q1

import android.content.Context
import android.util.Log

/**
 * Error and event reporting under the name SearchResult imports: a and c log an error, b and e
 * log an analytics event through Analytics.
 */
object x_2 {
    fun a(e: Throwable, key: String, value: String) {
        Log.e(key, value, e)
    }

    fun b(name: String, param: String, value: String) {
        Analytics.logEventParam(null, name, param, value)
    }

    fun c(e: Throwable, tag: String, message: String) {
        Log.e(tag, message, e)
    }

    fun e(context: Context?, name: String) {
        Analytics.logEvent(context, name)
    }
}
