/*
 * Decides whether the per-version startup dialog is due by comparing a version code saved in the
 * default shared preferences with the installed package's version code. It also builds that dialog
 * and the help dialog, which share the help text. Creating the startup dialog records the version,
 * so the dialog counts as seen even if the caller never shows it.
 */
package util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cydaren.scrabbleexpert.R

/**
 * Builds the help dialog, and the startup dialog shown once for each app version.
 */
class HelpManager private constructor(private val context: Context) {

    /**
     * PackageInfoCompat reads the long version code on every API level.
     */
    private fun appVersion(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info)
    }

    /**
     * True until the startup dialog has been created for the installed version.
     */
    fun shouldShowStartup(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default of -1 stands for nothing saved, so the first run returns true; an update
        // changes the code (saved 41, installed 42) and returns true again.
        return preferences.getLong(KEY_STARTUP_VERSION, -1) != appVersion()
    }

    /**
     * Marks this version's startup dialog as seen.
     */
    fun createStartupDialog(): AlertDialog {
        // apply writes in the background, but the in-memory preferences already hold the value, so
        // a later shouldShowStartup in the same process returns false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(KEY_STARTUP_VERSION, appVersion())
            .apply()
        return MaterialAlertDialogBuilder(context)
            .title(R.string.startup_title)
            .setMessage(R.string.help_text)
            .positiveButton(R.string.button_ok)
            .create()
    }

    fun createHelpDialog(): AlertDialog {
        return MaterialAlertDialogBuilder(context)
            .title(R.string.help_title)
            .setMessage(R.string.help_text)
            .positiveButton(R.string.button_ok)
            .create()
    }

    companion object {
        private const val KEY_STARTUP_VERSION = "StartupVersion"

        /**
         * Each call makes a new instance holding only the context, so any instance gives the same
         * answers.
         */
        fun getInstance(context: Context): HelpManager = HelpManager(context)
    }
}
