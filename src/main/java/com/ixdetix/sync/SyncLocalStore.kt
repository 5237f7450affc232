package com.ixdetix.sync

import com.ixdetix.domain.SyncSnapshot

import java.time.Instant

/**
 * The device-side persistence the sync engine reads and writes.
 */
interface SyncLocalStore {
    fun ownDeviceId(): String
    fun snapshot(): SyncSnapshot
    fun photoBytes(): ByteArray?

    /**
     * Adopts [merged] as the new local state and applies [photo].
     */
    fun apply(merged: SyncSnapshot, photo: PhotoUpdate)

    /**
     * Keyed by peer device id, with the last per-device clock seen from that peer.
     */
    fun lastSeen(): Map<String, Instant>
    fun rememberLastSeen(lastSeen: Map<String, Instant>)
}
