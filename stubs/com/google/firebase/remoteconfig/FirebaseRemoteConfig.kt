// Stand-in for Firebase Remote Config: the values come from a settings file, stubs/remote-config.json
// unless the system property remoteconfig.file names another. Missing keys answer "" and 0, as
// Firebase does.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private val active = mutableMapOf<String, String>()
    private val setByTest = mutableMapOf<String, String>()

    fun getString(key: String): String = active[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0

    /** Reads the settings file again and activates its values. */
    fun fetchAndActivate(): Boolean {
        val file = File(System.getProperty("remoteconfig.file", "stubs/remote-config.json"))
        active.clear()
        if (file.exists()) {
            val json = JSONObject(file.readText())
            for (key in json.keys()) active[key] = json.get(key).toString()
        }
        active.putAll(setByTest)
        return true
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    /** A test's own call: the value stays over later fetches. */
    fun setValue(key: String, value: String) {
        setByTest[key] = value
        active[key] = value
    }

    companion object {
        internal val instance = FirebaseRemoteConfig().apply { fetchAndActivate() }
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance
