package q1

import android.content.Context

import java.io.File

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Gives the app's master key: an AES key made on first use and kept in the no-backup folder, so
 * there is one key per install.
 */
class KeyProvider private constructor(private val context: Context) {

    fun masterKey(): SecretKey {
        val file = File(context.noBackupFilesDir, KEY_FILE)
        // The first call writes 32 random bytes (256 bits), and later calls read that same file.
        // Stored data stays readable only while this file exists.
        if (!file.exists()) {
            file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        }
        return SecretKeySpec(file.readBytes(), "AES")
    }

    companion object {
        private const val KEY_FILE = "master.key"

        fun getInstance(context: Context): KeyProvider {
            // Keeps the application context, so a provider held longer keeps no activity alive.
            return KeyProvider(context.applicationContext)
        }
    }
}
