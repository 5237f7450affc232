package com.ixdetix.sync

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The sync bookkeeping this device keeps, persisted through [SyncPreferences].
 */
class SyncBookkeeping(private val prefs: SyncPreferences) {
    fun deviceId(): String {
        // An empty stored id counts as missing. A fresh random UUID is persisted so later calls
        // return it.
        prefs.getString(DEVICE_ID)?.takeIf { it.isNotEmpty() }?.let { return it }
        val created = UUID.randomUUID().toString()
        prefs.putString(DEVICE_ID, created)
        return created
    }

    /** When a synced local value last changed. Epoch if never. */
    var lastLocalMutationAt: Instant
        get() = prefs.getString(LAST_MUTATION)?.toLongOrNull()?.let(Instant::ofEpochMilli)
            ?: Instant.EPOCH
        set(value) {
            prefs.putString(LAST_MUTATION, value.toEpochMilli().toString())
        }

    /**
     * Stamps [lastLocalMutationAt] only if it was never set, never overwriting a real
     * mutation.
     */
    fun stampIfUnset(at: Instant) {
        // Only checks that a value is stored, not that it parses; an unreadable value still blocks
        // the stamp.
        if (prefs.getString(LAST_MUTATION) != null) return
        lastLocalMutationAt = at
    }

    /** When the current portrait was set or cleared here. `null` if never sync-tracked. */
    var photoUpdatedAt: Instant?
        get() = prefs.getString(PHOTO_UPDATED)?.toLongOrNull()?.let(Instant::ofEpochMilli)
        set(value) {
            prefs.putString(PHOTO_UPDATED, value?.toEpochMilli()?.toString())
        }

    /** The last per-device clock seen from each peer, decoded to instants. */
    fun lastSeen(): Map<String, Instant> {
        val raw = prefs.getString(LAST_SEEN) ?: return emptyMap()
        // Missing or undecodable JSON yields an empty map instead of throwing, as if no peer was
        // ever seen.
        return try {
            json.decodeFromString(mapSerializer, raw)
                .mapValues { (_, ms) -> Instant.ofEpochMilli(ms) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun rememberLastSeen(lastSeen: Map<String, Instant>) {
        // Stored as epoch milliseconds, so sub-millisecond precision is dropped: an instant 1.9 ms
        // past epoch reads back as 1 ms.
        val encoded = json.encodeToString(
            mapSerializer,
            lastSeen.mapValues { (_, instant) -> instant.toEpochMilli() },
        )
        prefs.putString(LAST_SEEN, encoded)
    }

    private companion object {
        const val DEVICE_ID = "sync.deviceId"
        const val LAST_MUTATION = "sync.lastLocalMutationAt"
        const val PHOTO_UPDATED = "sync.photoUpdatedAt"
        const val LAST_SEEN = "sync.lastSeen"

        val json = Json
        val mapSerializer = MapSerializer(String.serializer(), Long.serializer())
    }
}
