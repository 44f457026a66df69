/*
 * Converts dp to pixels by the display density, rounding to the nearest pixel (3 dp at density 2.5
 * gives 7.5, so 8), and forwards named events to Analytics.
 */
package common

import android.content.Context
import q1.Analytics
import kotlin.math.roundToInt

/** Pixels for dp density-independent pixels. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

fun trackEvent(context: Context, name: String) {
    Analytics.logEvent(context, name)
}
