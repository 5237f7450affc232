/*
 * Converts a sync snapshot to and from a versioned JSON envelope in UTF-8 bytes. Encoding maps the
 * domain snapshot into an Envelope through its secondary constructor, which stamps the current
 * format version. Decoding parses the envelope first, then checks the version, and only then
 * rebuilds the domain snapshot. Times travel as epoch milliseconds and day keys as their string
 * values.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SyncWire {

    /**
     * Schema version of the payload. [decode] rejects any payload that carries a different
     * version.
     */
    const val FORMAT_VERSION: Int = 1

    private val json = Json {
        // Keys this app does not know are skipped instead of failing the whole payload.
        ignoreUnknownKeys = true
        // Properties equal to their defaults are still written, so every envelope lists them.
        encodeDefaults = true
        // Null properties are left out when encoding, and missing nullable keys decode as null.
        explicitNulls = false
    }

    /**
     * Serializes a [SyncSnapshot] into the versioned wire envelope.
     */
    fun encode(snapshot: SyncSnapshot): ByteArray =
        json.encodeToString(Envelope.serializer(), Envelope(snapshot)).toByteArray(Charsets.UTF_8)

    /**
     * Parses an envelope produced by [encode]. Throws [Failure.Malformed] for undecodable
     * bytes and [Failure.UnsupportedVersion] for a format the app does not understand.
     */
    fun decode(bytes: ByteArray): SyncSnapshot {
        // Any parse error is reported as Malformed, even when the payload also carries a different
        // version.
        val envelope = try {
            json.decodeFromString(Envelope.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            throw Failure.Malformed
        }
        // The version is only checked after the whole envelope has decoded.
        if (envelope.version != FORMAT_VERSION) {
            throw Failure.UnsupportedVersion(envelope.version)
        }
        return envelope.snapshot()
    }

    /**
     * Sub-millisecond precision is dropped. For example, an instant 1 second plus 1,234,567
     * nanoseconds after the epoch becomes 1001 and comes back as exactly 1.001 seconds.
     */
    internal fun millis(instant: Instant): Long = instant.toEpochMilli()

    internal fun instant(millis: Long): Instant = Instant.ofEpochMilli(millis)

    /** Errors surfaced while decoding an incoming sync payload. */
    sealed class Failure(message: String) : Exception(message) {
        /** The payload is not valid JSON or not shaped like a sync envelope. */
        data object Malformed : Failure("The sync payload is not readable.")

        /** The payload carries a format version this app does not support. */
        data class UnsupportedVersion(val version: Int) : Failure(
            "Sync payload format version $version is newer than this app understands.",
        )
    }

    /** Wire form of a [SyncSnapshot]; days are keyed by their string value and times by epoch millis. */
    @Serializable
    data class Envelope(
        val version: Int,
        val deviceId: String = "",
        val updatedAt: Long = 0L,
        val profile: Profile? = null,
        val ledger: Map<String, Entry> = emptyMap(),
        val settings: Settings = Settings(),
        val trackingStartDay: String? = null,
        val quitPlan: Plan? = null,
        val hasGraduated: Boolean = false,
        val photoHash: String? = null,
        val photoUpdatedAt: Long? = null,
        val reasonCaption: String? = null,
        val profileName: String? = null,
        val profileNameUpdatedAt: Long? = null,
    ) {
        /**
         * The version is always set to FORMAT_VERSION here, so decode accepts anything this app
         * encodes. Nullable domain values stay null rather than being mapped.
         */
        constructor(snapshot: SyncSnapshot) : this(
            version = FORMAT_VERSION,
            deviceId = snapshot.deviceId,
            updatedAt = millis(snapshot.updatedAt),
            profile = snapshot.profile?.let { Profile(it) },
            ledger = snapshot.ledger.entries.entries.associate { (day, log) -> day.value to Entry(log) },
            settings = Settings(snapshot.settings),
            trackingStartDay = snapshot.trackingStartDay?.value,
            quitPlan = snapshot.quitPlan?.let { Plan(it) },
            hasGraduated = snapshot.hasGraduated,
            photoHash = snapshot.photoHash,
            photoUpdatedAt = snapshot.photoUpdatedAt?.let { millis(it) },
            reasonCaption = snapshot.reasonCaption,
            profileName = snapshot.profileName,
            profileNameUpdatedAt = snapshot.profileNameUpdatedAt?.let { millis(it) },
        )

        /**
         * Days that fail to parse are dropped rather than failing the payload. A null
         * trackingStartDay or a failed parse both give a null start day.
         */
        fun snapshot(): SyncSnapshot = SyncSnapshot(
            deviceId = deviceId,
            updatedAt = instant(updatedAt),
            profile = profile?.domain(),
            ledger = SmokingLedger(
                buildMap {
                    for ((rawDay, entry) in ledger) {
                        val day = DayKey(rawDay) ?: continue // skip keys that do not parse as a day
                        // Each entry is rebuilt with its parsed day passed in, because the wire
                        // Entry does not carry its own day.
                        put(day, entry.log(day))
                    }
                },
            ),
            settings = settings.domain(),
            trackingStartDay = trackingStartDay?.let { DayKey(it) },
            quitPlan = quitPlan?.domain(),
            hasGraduated = hasGraduated,
            photoHash = photoHash,
            photoUpdatedAt = photoUpdatedAt?.let { instant(it) },
            reasonCaption = reasonCaption,
            profileName = profileName,
            profileNameUpdatedAt = profileNameUpdatedAt?.let { instant(it) },
        )
    }
}
