/*
 * Builds ad settings (network, app ids, ad units, mediation entries and extra items) by decoding
 * JSON from a Firebase Remote Config value or the bundled raw ads resource. Each loader passes its
 * text through one shared decoder. Keys the classes lack are ignored, and fields left out take
 * their defaults.
 */
package com.cydaren.ads

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AdsConfig(
    val network: String = "",
    val appId: String = "",
    val apsAppId: String = "",
    val adUnits: List<AdUnit>? = null,
    val mediations: List<Mediation>? = null,
    val items: Map<String, String>? = null,
) {
    fun getAdUnit(name: String): AdUnit? {
        // The first unit with a matching name wins. A null list gives -1 through the elvis, so the
        // result is null, as with no match.
        val index = adUnits?.indexOfFirst { it.name == name } ?: -1
        return if (index > -1) adUnits?.get(index) else null
    }

    fun toJson(): String {
        // Encodes with the default Json settings, not the lenient decoder below.
        return Json.encodeToString(this)
    }

    @Serializable
    data class AdUnit(val id: String, val name: String, val type: String, val apsSlot: String = "")

    @Serializable
    data class Mediation(val network: String, val params: Map<String, String>? = null)

    companion object {
        /**
         * Lets config JSON carry keys these classes do not declare without failing to decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        private fun fromJson(data: String): AdsConfig {
            return json.decodeFromString(data)
        }

        fun fromRawResource(context: Context): AdsConfig {
            val bytes = context.resources.openRawResource(R.raw.ads).use { inputStream ->
                ByteArray(inputStream.available()).also { inputStream.read(it) }
            }
            // A blank resource becomes an empty object, which decodes to an AdsConfig with every
            // field at its default.
            val json = String(bytes).let { if (it.isBlank()) "{}" else it }
            return fromJson(json)
        }

        fun fromRemoteConfig(configName: String = "ads_config"): AdsConfig {
            val json = Firebase.remoteConfig.getString(configName)
            return fromJson(json)
        }

        // Falls back to the bundled raw resource when the remote value is blank or an empty object.
        fun fromRemoteConfigOrResource(context: Context, configName: String = "ads_config"): AdsConfig {
            val data = Firebase.remoteConfig.getString(configName)
            return if (data.isNotBlank() && data != "{}")
                fromJson(data)
            else fromRawResource(context)
        }
    }
}
