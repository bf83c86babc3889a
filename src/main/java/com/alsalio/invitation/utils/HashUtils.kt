package com.alsalio.invitation.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object HashUtils {

    private const val HEX_CHARS = "0123456789ABCDEF"

    /**
     * Generate a string hashed in sha1
     *
     * @param input The string to hash
     *
     * @return The string
     */
    @Throws(NoSuchAlgorithmException::class)
    fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    /**
     * Generate a string hashed in the [type] type
     *
     * @param type The type should be one of "MD5", "SHA-1", "SHA-256"
     * @param s The string to hash
     *
     * @return The string
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun hashString(type: String, s: String): String {
        // toByteArray uses UTF-8.
        val bytes = MessageDigest.getInstance(type).digest(s.toByteArray())

        // Two hex characters per byte; SHA-1 gives 20 bytes, so 40 characters.
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Masking drops sign extension: byte -1 becomes int -1, and (-1 shr 4) and 0x0f is 15,
            // so it prints "FF".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
