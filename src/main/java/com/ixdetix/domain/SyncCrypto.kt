package com.ixdetix.domain

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption for sync. The secret never leaves the device: the
 * encryption key is derived from it here, and only ciphertext is uploaded.
 *
 * Container layout:
 *   [version (1)][nonce (12)][AES/GCM ciphertext+tag]
 *
 * The 16-byte auth tag is what makes decryption fail loudly on the wrong secret
 * or a tampered object.
 *
 * Key derivation: a fixed salt makes the same secret derive the same key on
 * every device, so a new device can read existing data without storing anything
 * in a key service. Caveat: short secrets are offline-brute-forceable, and the
 * salt is fixed and in source - so secrets should stay long and random.
 *
 * It is HKDF-SHA256 (extract, then expand) from spec-named primitives only:
 * zero external crypto library.
 */
object SyncCrypto {

    /**
     * Written as the first byte of every container. open rejects any other first byte with
     * UnsupportedVersion, so changing this value makes existing containers unreadable by this
     * build.
     */
    const val FORMAT_VERSION: Byte = 1

    /**
     * open reads exactly this many bytes after the version byte, so seal and open must agree on
     * the size.
     */
    private const val NONCE_BYTES = 12
    /**
     * Matches the 128-bit tag length passed to GCMParameterSpec. Here it only sets the minimum
     * container length.
     */
    private const val TAG_BYTES = 16

    /**
     * Part of every derived key: changing it, like changing the salt, changes the key for every
     * secret.
     */
    private val INFO = "thelongview-sync-v1".toByteArray(Charsets.UTF_8)

    // Fixed: the same secret must derive the same key on every device or
    // nothing would ever decrypt.
    private val SALT = "thelongview-sync-salt-v1".toByteArray(Charsets.UTF_8)

    sealed class Failure(message: String) : Exception(message) {
        /** Too short to even be a container: `[version][nonce][tag]`. */
        object Malformed : Failure("Not a sync container.")

        /** A container written by a format this build does not understand. */
        data class UnsupportedVersion(val version: Byte) : Failure("Unsupported container version.")

        /** Wrong secret, or the object was tampered with. GCM cannot tell these apart, and neither can the user. */
        object CannotDecrypt : Failure("Could not decrypt.")
    }

    /**
     * The AES-256 key for a secret: HKDF-SHA256 with this app's salt.
     */
    internal fun deriveKey(secret: ByteArray): ByteArray {
        // Extract: PRK = HMAC-SHA256(salt, secret).
        val extract = Mac.getInstance("HmacSHA256")
        // The salt is the HMAC key and the secret is the message, which is the HKDF extract order.
        // Swapping them derives a different key.
        extract.init(SecretKeySpec(SALT, "HmacSHA256"))
        val prk = extract.doFinal(secret)

        // Expand, one block: T(1) = HMAC-SHA256(PRK, info || 0x01). 32 bytes out.
        val expand = Mac.getInstance("HmacSHA256")
        // A single expand block yields 32 bytes, exactly an AES-256 key. The trailing counter byte
        // 0x01 belongs to the block even when there is only one.
        expand.init(SecretKeySpec(prk, "HmacSHA256"))
        expand.update(INFO)
        expand.update(1.toByte())
        return expand.doFinal()
    }

    /** Encrypts `plaintext` under a key derived from `secret`. */
    fun seal(plaintext: ByteArray, secret: ByteArray): ByteArray {
        // A fresh random nonce for every seal. Reusing a nonce under the same key breaks GCM's
        // confidentiality and its tag.
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(deriveKey(secret), "AES"),
            GCMParameterSpec(128, nonce)
        )

        // The output is the ciphertext followed by the 16-byte tag. For 100 plaintext bytes this
        // is 116 bytes, giving a 129-byte container.
        val ciphertext = cipher.doFinal(plaintext)

        val container = ByteArray(1 + NONCE_BYTES + ciphertext.size)
        var offset = 0

        container[offset] = FORMAT_VERSION
        offset += 1

        nonce.copyInto(container, offset)
        offset += NONCE_BYTES

        ciphertext.copyInto(container, offset)

        return container
    }

    /**
     * Decrypts a container produced by [seal], with the same `secret`.
     * Wrong secret and tampered object fail the same way: GCM's auth tag does
     * not match, and nothing is returned.
     */
    fun open(container: ByteArray, secret: ByteArray): ByteArray {
        // 29 bytes is the smallest valid container, which is what an empty plaintext seals to.
        if (container.size < 1 + NONCE_BYTES + TAG_BYTES) throw Failure.Malformed
        if (container[0] != FORMAT_VERSION) throw Failure.UnsupportedVersion(container[0])

        val nonce = container.copyOfRange(1, 1 + NONCE_BYTES)
        val ciphertext = container.copyOfRange(1 + NONCE_BYTES, container.size)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(deriveKey(secret), "AES"),
                GCMParameterSpec(128, nonce)
            )
            // On a tag mismatch this throws, and no partial plaintext is returned.
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            // AEADBadTagException on a wrong key or bad tag; GeneralSecurityException on the rest.
            throw Failure.CannotDecrypt
        }
    }

    // MARK: - Content addressing
    //
    // A photo is named by what it IS.

    /**
     * The lowercase-hex SHA-256 of the PLAIN photo bytes - not the encrypted
     * container.
     *
     * AES-GCM seals with a random nonce, so the same photo produces different
     * ciphertext every time it is sealed; hashing after sealing would give one
     * photo many keys. Hashing the plain bytes gives identical bytes one key.
     */
    fun photoHash(photoBytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(photoBytes)
            .joinToString("") { "%02x".format(it) }
}
