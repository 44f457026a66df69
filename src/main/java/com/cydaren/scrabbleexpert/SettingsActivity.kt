package com.cydaren.scrabbleexpert

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * The settings screen. It always returns RESULT_OK, on which SearchActivity reads the settings
 * again; SearchActivity's preference listener applies a changed theme at once.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before anything else, so even an immediate back press returns RESULT_OK.
        setResult(RESULT_OK)
        // On recreation the fragment manager restores the fragment itself; replacing it here would
        // throw away the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}

/**
 * A list of "#RRGGBB" colours kept as an int colour, the type SearchActivity reads.
 */
class ColorListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    /**
     * Stores the colour as an int; for example, "#FF0000" is kept as 0xFFFF0000 because parseColor
     * adds full alpha.
     */
    override fun persistString(value: String?): Boolean = persistInt(Color.parseColor(value))

    /**
     * Reads the int back as "#RRGGBB" so it matches the list's entry values: 0xFFFF0000 masks to
     * FF0000 and reads "#FF0000". With nothing kept yet, the default is used.
     */
    override fun getPersistedString(defaultReturnValue: String?): String? =
        if (sharedPreferences?.contains(key) == true) "#%06X".format(getPersistedInt(0) and 0xFFFFFF)
        else defaultReturnValue
}
