/*
 * Hex-encodes a text's MD5 digest, two lowercase digits per byte, or returns null if hashing
 * throws.
 */
package androidx.base

import java.security.MessageDigest

/** MD5 of a text. */
object MD5 {
    @JvmStatic
    fun string2MD5(text: String): String? = try {
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
