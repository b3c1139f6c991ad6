/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns lowercase hex.
 */
package app.util

import java.security.MessageDigest

//计算sha256摘要
class HashUtils {

    companion object {
        fun sha256(str: String): String {
            val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
            val bytes: ByteArray = messageDigest.digest(str.toByteArray())
            val stringBuilder = StringBuilder()
            for (byte in bytes) {
                // Masking with 0xFF turns a negative byte positive, so -1 gives ff; one-digit
                // values get a leading 0, keeping the result 64 chars.
                val hex = Integer.toHexString(byte.toInt() and 0xFF)
                if (hex.length == 1) {
                    stringBuilder.append('0').append(hex)
                } else {
                    stringBuilder.append(hex)
                }
            }
            return stringBuilder.toString()
        }
    }
}
