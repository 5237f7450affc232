package com.ixdetix.desktop.update

import java.io.File
import java.security.MessageDigest

/** Checks a downloaded installer against the release feed. */
object UpdateDownload {

    /** The SHA-256 of a file, as the feed writes a hash — lowercase hex. */
    fun sha256(file: File): String {
        // SHA-256 always gives 32 bytes, so the result is always 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; with a non-empty buffer it does not return 0
                // otherwise.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" keeps the leading zero and prints negative bytes unsigned, so byte 0x0a gives
        // "0a" and -1 gives "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Did we get the file the feed described? Compares the file's full SHA-256 with the feed's,
     * ignoring case; null on a match, otherwise a [Refusal.WrongHash] with both hashes in lowercase.
     */
    fun matchesFeed(file: File, expectedSha256: String): Refusal? {
        val actual = sha256(file)
        // The feed may write the hash in either case.
        return if (actual.equals(expectedSha256, ignoreCase = true)) null
        else Refusal.WrongHash(expected = expectedSha256.lowercase(), actual = actual)
    }

    /** The ways the file we were given cannot be the file the feed described. */
    sealed interface Refusal {
        data class WrongSize(val expected: Long, val actual: Long) : Refusal
        data class WrongHash(val expected: String, val actual: String) : Refusal
        data class NotOurs(val detail: String) : Refusal
    }
}
