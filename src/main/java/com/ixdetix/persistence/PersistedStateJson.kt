/*
 * Converts the app's persisted state to and from a compact JSON string through a DTO layer. load
 * turns a blob into one of three results, telling apart missing, corrupt and valid storage. decode
 * folds the first two into an empty default state. encode first expands the ledger over every
 * operational day from the tracking start through today, then serializes. So the range of days
 * written depends on the clock, the system time zone and the deadline setting.
 */
package com.ixdetix.persistence

import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.UserSettings
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PersistedStateJson {

    /**
     * Keys the DTO lacks are skipped, so blobs with extra fields still decode instead of becoming
     * Unreadable.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    /** The outcome of decoding the stored blob. */
    sealed interface Loaded {
        /** A blob was stored and decoded into a state to hydrate. */
        data class Ok(val state: PersistedState) : Loaded

        /** No blob stored (null or blank). */
        data object Absent : Loaded

        /** A blob exists but could not be decoded. */
        data object Unreadable : Loaded
    }

    /**
     * Decodes the stored blob: an absent or blank blob yields [Loaded.Absent], an undecodable blob
     * yields [Loaded.Unreadable], and anything else yields the shapes to hydrate.
     */
    fun load(text: String?): Loaded {
        // Whitespace-only storage counts as absent, never as unreadable.
        if (text.isNullOrBlank()) return Loaded.Absent
        val persisted = try {
            json.decodeFromString<PersistedStateDto>(text)
        } catch (_: Exception) {
            return Loaded.Unreadable
        }
        return Loaded.Ok(
            PersistedState(
                profile = persisted.profile?.toDomain(),
                ledger = persisted.ledger.toLedger(),
                settings = persisted.settings.toDomain(),
                trackingStartDay = persisted.trackingStartDay?.let { storedDayKey(it) },
                quitPlan = persisted.quitPlan?.toDomain(),
                reasonCaption = persisted.reasonCaption,
                profileName = persisted.profileName,
                profileNameUpdatedAt = persisted.profileNameUpdatedAt?.let(Instant::ofEpochMilli),
            ),
        )
    }

    /** Decodes a stored blob, or returns a pristine empty state when nothing / invalid is stored. */
    fun decode(text: String): PersistedState = when (val loaded = load(text)) {
        is Loaded.Ok -> loaded.state
        // Missing and corrupt storage give the same default, so callers that must tell them apart
        // have to use load.
        Loaded.Absent, Loaded.Unreadable -> PersistedState()
    }

    /**
     * Encodes the full state, writing the ledger over every operational day from
     * [PersistedState.trackingStartDay] through today, and the logged days before it. Days after today are never written, and the
     * day list is empty when tracking has not begun.
     */
    fun encode(state: PersistedState, now: Instant = Instant.now()): String {
        val days = state.trackingStartDay?.let { start ->
            // Days logged before the tracking start (a corrected past day) are written too.
            state.ledger.entries.keys.filter { it < start }.sorted() + allDaysThroughToday(start, state.settings, now)
        } ?: emptyList()
        val persisted = PersistedStateDto(
            profile = state.profile?.toDto(),
            ledger = state.ledger.toDto(days),
            settings = state.settings.toDto(),
            trackingStartDay = state.trackingStartDay?.value,
            quitPlan = state.quitPlan?.toDto(),
            reasonCaption = state.reasonCaption,
            profileName = state.profileName,
            profileNameUpdatedAt = state.profileNameUpdatedAt?.toEpochMilli(),
        )
        return json.encodeToString(persisted)
    }

    /** Every operational day from [start] through today (empty when [start] is in the future). */
    private fun allDaysThroughToday(start: DayKey, settings: UserSettings, now: Instant): List<DayKey> {
        // Today is computed from the device's current default zone, so a zone change between saves
        // can move the last day written.
        val today = DayKeyService.operationalDayKey(now, ZoneId.systemDefault().id, settings.deadlineLocalTime)
        if (start > today) return emptyList()
        return buildList {
            var day = start
            // The loop stops only on reaching today; the start > today check guarantees that. For
            // example, a start three days before today yields four keys.
            while (true) {
                add(day)
                if (day == today) break
                day = DayKeyService.addingDays(1, day)
            }
        }
    }
}
