/*
 * Short-length toast helpers for a string or a string resource, and a logEvent wrapper that passes
 * its optional parameter Bundle straight to Analytics.logEventBundle.
 */
package util

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import q1.Analytics

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun showToastRes(context: Context, messageId: Int) {
    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
}

/**
 * Sends an analytics event with its optional parameters.
 */
fun logEvent(context: Context, name: String, params: Bundle?) {
    Analytics.logEventBundle(context, name, params)
}
