package com.ixdetix.desktop.sync

import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.persistence.PropertiesFile
import com.ixdetix.domain.SyncSecret
import com.ixdetix.sync.SyncSecretStore
import java.io.File
import java.util.Base64

/**
 * Holds the sync secret on this computer, in a plain properties file.
 *
 * This is not a secure store: nothing here is protected by the operating
 * system. Anything that goes wrong reading it back reads as no secret at all.
 */
class DesktopSyncSecretStore(
    baseDirectory: File = DesktopAppStateStore.defaultAppDataDirectory(),
) : SyncSecretStore {

    private val file = File(baseDirectory, "sync-secret.properties")

    /**
     * Both are read once, at construction. Later edits to the file are not seen by this instance.
     */
    private var held: ByteArray? = decode(PropertiesFile.read(file, KEY))
    private var previous: List<ByteArray> = decodeList(PropertiesFile.read(file, PREVIOUS_KEY))

    override fun secret(): ByteArray? = held

    /**
     * The current secret comes first, then the displaced ones, newest first.
     */
    override fun secretsForOpening(): List<ByteArray> = listOfNotNull(held) + previous

    override fun save(secret: ByteArray): Boolean {
        val displaced = held
        // A first save, or saving the held secret again, displaces nothing.
        val carried = if (displaced == null || displaced.contentEquals(secret)) {
            previous
        } else {
            (listOf(displaced) + previous).distinctBy { it.toList() }.take(MAX_DISPLACED)
        }

        // Both keys go in one write, so the new secret never reaches disk without the list of
        // secrets it displaced.
        val written = PropertiesFile.write(
            file = file,
            comment = "The Long View, the key to this computer's synced history. Not sent anywhere.",
            values = mapOf(
                KEY to Base64.getEncoder().encodeToString(secret),
                PREVIOUS_KEY to carried.joinToString(",") { Base64.getEncoder().encodeToString(it) },
            ),
        )
        if (written) {
            // Only once it is on disk, with the displaced secret kept ahead of it.
            // A failed write must not leave this computer believing it has changed.
            held = secret
            previous = carried
        }
        return written
    }

    private fun decode(stored: String?): ByteArray? {
        if (stored.isNullOrEmpty()) return null
        val bytes = try {
            Base64.getDecoder().decode(stored)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // A stored value of any other length reads as no secret.
        return bytes.takeIf { it.size == SyncSecret.SECRET_BYTE_COUNT }
    }

    /**
     * A missing or empty value gives an empty list. Entries that do not decode are dropped one by
     * one, without losing the rest.
     */
    private fun decodeList(stored: String?): List<ByteArray> =
        (stored ?: "").split(",").mapNotNull { decode(it) }

    private companion object {
        const val KEY = "secret"

        // Secrets displaced by earlier saves, newest first, kept so that what
        // was encrypted under them can still be opened.
        const val PREVIOUS_KEY = "displaced"
        const val MAX_DISPLACED = 10
    }
}
