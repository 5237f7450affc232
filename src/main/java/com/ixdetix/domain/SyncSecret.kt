package com.ixdetix.domain

import java.security.SecureRandom

/**
 * Utility for a cryptographically random sync-group secret and its typeable recovery code.
 */
object SyncSecret {
    /** 15 random bytes → 24 Crockford-Base32 characters, matching the recovery code. */
    const val SECRET_BYTE_COUNT = 15
    /** Length, in code characters, of the recovery code for a [SECRET_BYTE_COUNT] secret. */
    const val CODE_LENGTH = 24

    private val random = SecureRandom()

    /** A fresh random shared secret. */
    fun generate(): ByteArray = ByteArray(SECRET_BYTE_COUNT).also(random::nextBytes)

    /**
     * The 24-character Crockford-Base32 recovery code for [secret], grouped in fours with `-`
     * separators for readability. Returns `null` if [secret] isn't [SECRET_BYTE_COUNT] bytes.
     * Round-trip the same alphabet with [secretFromRecoveryCode].
     */
    fun recoveryCode(secret: ByteArray): String? {
        if (secret.size != SECRET_BYTE_COUNT) return null
        var bits = 0
        var acc = 0
        val out = StringBuilder()
        for (b in secret) {
            // Mask to 0..255, because Kotlin bytes are signed: a byte such as 0x80 would otherwise
            // sign-extend and set every high bit of acc.
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            // Older bits overflow out of acc as it shifts. Only the lowest `bits` are still
            // unread, and bits never exceeds 12, so nothing needed is lost.
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(acc shr bits) and 0x1F])
            }
        }
        // 8-bit bytes into 5-bit groups divide evenly: 24 chars, nothing left over.
        return out.toString().chunked(GROUP_SIZE).joinToString("-")
    }

    /**
     * The inverse of [recoveryCode]: uppercases [code], drops whitespace/`-`, maps the
     * mistake-prone Crockford letters (`I`/`L`→`1`, `O`→`0`), and decodes back to the 15-byte
     * secret. Returns `null` if the code doesn't resolve to exactly [SECRET_BYTE_COUNT] bytes or
     * contains a character outside the alphabet.
     */
    fun secretFromRecoveryCode(code: String): ByteArray? {
        val cleaned = StringBuilder()
        // Uppercasing first lets lowercase input decode the same way.
        for (c in code.uppercase()) {
            when (c) {
                ' ', '\t', '\n', '-' -> Unit // grouping separators / whitespace — skip
                'I', 'L' -> cleaned.append('1')
                'O' -> cleaned.append('0')
                else -> cleaned.append(c)
            }
        }
        // 24 chars × 5 bits = 120 bits = 15 bytes, so this check keeps written within out.
        if (cleaned.length != CODE_LENGTH) return null

        var bits = 0
        var acc = 0
        val out = ByteArray(SECRET_BYTE_COUNT)
        var written = 0
        for (c in cleaned) {
            val v = ALPHABET.indexOf(c)
            // Any character still outside the alphabet, such as U, rejects the whole code.
            if (v < 0) return null
            acc = (acc shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out[written++] = ((acc shr bits) and 0xFF).toByte()
            }
        }
        return if (written == SECRET_BYTE_COUNT) out else null
    }

    /** Is [code] a decodable Crockford-Base32 recovery code? True if it decodes to a valid secret. */
    fun isPlausibleRecoveryCode(code: String): Boolean = secretFromRecoveryCode(code) != null

    /** Crockford Base32 alphabet: no I, L, O, U — avoids look-alike characters. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /** Characters per separator-delimited group in the displayed code. */
    private const val GROUP_SIZE = 4
}
