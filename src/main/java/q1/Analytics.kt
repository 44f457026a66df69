/*
 * Sends every call to one Firebase Analytics logEvent. A single name and value parameter is turned
 * into a one-entry Bundle, and a null Bundle sends the event with no parameters.
 */
package q1

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

/**
 * Analytics events of the ads and result code, logged through Firebase Analytics.
 */
object Analytics {
    fun logEvent(context: Context?, name: String) {
        logEventBundle(context, name, null)
    }

    fun logEventParam(context: Context?, name: String, param: String, value: String) {
        logEventBundle(context, name, bundleOf(param to value))
    }

    fun logEventBundle(context: Context?, name: String, params: Bundle?) {
        Firebase.analytics.logEvent(name, params)
    }
}
