package util

import android.content.Context

/**
 * The start routine run when no startup dialog is due.
 */
object StartupHelper {
    fun onStartup(context: Context) {
        // Logs app_startup with no parameters.
        logEvent(context, "app_startup", null)
    }
}
