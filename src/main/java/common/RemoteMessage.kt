package common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A message for the message bar, given as JSON in Remote Config: type "info" or "warning", an
 * icon (a name among android's drawables, blank for the type's own, "none" for no icon), the text
 * and an optional action button.
 */
@Serializable
class RemoteMessage(val type: String, val icon: String = "", val text: String, val action: Action? = null) {
    /** The button's name; the action opens packageName's store page, or what prepare makes of it. */
    @Serializable
    class Action(val name: String, val packageName: String)

    companion object {
        /**
         * Fields the class does not know are skipped instead of failing the whole message.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Calls back with the message under key, if Remote Config holds one that reads. */
        fun fetch(key: String, callback: (RemoteMessage) -> Unit) {
            val value = Firebase.remoteConfig.getString(key)
            // Remote Config gives an empty string for an unknown key, and then nothing is called
            // back.
            if (value.isBlank()) return
            val message = try {
                json.decodeFromString<RemoteMessage>(value)
            } catch (e: IllegalArgumentException) {
                Log.w("RemoteMessage", "Unreadable $key: ${e.message}")
                return
            }
            callback(message)
        }

        /**
         * prepare runs after the store link is built and before the start, so it can change the
         * intent. If no app handles it, only a warning is logged.
         */
        fun performAction(activity: Activity, action: Action, prepare: (Intent) -> Unit) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${action.packageName}"))
            prepare(intent)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w("RemoteMessage", "No app for ${action.name}: ${e.message}")
            }
        }
    }
}
