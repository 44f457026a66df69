package q1

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps values in the given preferences with keys and values encrypted (AES-GCM) by the master
 * key. A key is encrypted the same way each time (its IV comes from an HMAC of the key) so it can
 * be found again; a value gets a random IV. A value that does not decrypt reads as the default.
 */
class SecurePreferences(context: Context, private val prefs: SharedPreferences, private val masterKey: SecretKey) {

    inner class Editor(private val editor: SharedPreferences.Editor) {
        /**
         * Numbers are kept as decimal text. Text that does not parse back reads as the default.
         */
        fun putInt(key: String, value: Int) = putString(key, value.toString())

        fun putLong(key: String, value: Long) = putString(key, value.toString())

        fun putString(key: String, value: String): Editor {
            // Each write gets a fresh 12-byte IV, so the same value written twice is stored as
            // different text.
            editor.putString(storedKey(key), encrypt(value, ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }))
            return this
        }

        fun remove(key: String): Editor {
            editor.remove(storedKey(key))
            return this
        }

        fun apply() = editor.apply()
    }

    fun edit() = Editor(prefs.edit())

    fun getInt(key: String, defValue: Int) = read(key)?.toIntOrNull() ?: defValue

    fun getLong(key: String, defValue: Long) = read(key)?.toLongOrNull() ?: defValue

    private fun read(key: String): String? {
        // Any failure gives null and so the caller's default: a bad Base64 string, another key, or
        // a changed tag.
        return runCatching { prefs.getString(storedKey(key), null)?.let { decrypt(it) } }.getOrNull()
    }

    /**
     * The IV is the first 12 bytes of HMAC-SHA256 of key, so one key always maps to the same
     * stored name. That is what lets reads and removes find the entry.
     */
    private fun storedKey(key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(masterKey.encoded, "HmacSHA256"))
        return encrypt(key, mac.doFinal(key.toByteArray()).copyOf(IV_SIZE))
    }

    private fun encrypt(text: String, iv: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, masterKey, GCMParameterSpec(TAG_BITS, iv))
        // The stored form is Base64 of the IV followed by the ciphertext and the 16-byte tag. For
        // example, a 3-byte value gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(data: String): String {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV; doFinal checks the tag at the end of the rest.
        cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        // toByteArray and String(bytes) both use Kotlin's UTF-8 default, so text round-trips
        // unchanged.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
    }
}
