/*
 * The project hides its own strings (server addresses, ad ids, pastebin keys) as hex strings that
 * are passed to decryptMsg. This build decodes none of them and ships NO working decoder: decrypt
 * always returns null, so decryptMsg gives "" and runs supply their own addresses instead.
 * encrypt is a real AES/CBC/PKCS5Padding encryption of the UTF-8 text with the UTF-8 bytes of key
 * and iv, returned as upper-case hex. It returns null when key or iv is not usable (the key must be
 * 16, 24 or 32 bytes, the iv 16 bytes). The configured placeholder key "YOUR_AES_KEY" is not a
 * valid AES key, so encryptMsg yields "" in this build.
 */
package vn.talritix.football.manager.encrypt

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AES private constructor() {

    /**
     * Any failure returns null instead of throwing. That includes a key that is not 16, 24 or 32
     * bytes and an IV that is not 16 bytes.
     */
    fun encrypt(text: String, key: String, iv: String): String? = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        // Two upper-case hex digits per byte. For example, 5 bytes of text pad to one 16-byte
        // block, giving 32 characters.
        cipher.doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02X".format(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * No decoder in this build: always null.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decrypt(text: String, key: String, iv: String): String? = null

    companion object {
        /**
         * One shared instance. Each call builds its own Cipher, so calls share no cipher state.
         */
        private val instance = AES()

        fun getInstance(): AES = instance
    }
}
