package com.ixdetix.sync

/**
 * Where the per-device sync secret lives, on this device only.
 */
interface SyncSecretStore {
    /**
     * The stored secret, or null when none exists.
     */
    fun secret(): ByteArray?

    /**
     * Every secret under which an object written here might be opened. By default this is
     * just [secret], when there is one.
     *
     * Used for opening, never for signing.
     */
    fun secretsForOpening(): List<ByteArray> = listOfNotNull(secret())

    /** Store the secret. False when it could not be kept. */
    fun save(secret: ByteArray): Boolean
}
