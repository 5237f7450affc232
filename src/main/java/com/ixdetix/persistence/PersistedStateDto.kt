/*
 * Holds the saved state as one serializable object; every field has a default, so input missing
 * any key still decodes.
 */
package com.ixdetix.persistence

import com.ixdetix.domain.CigaretteEntry
import com.ixdetix.domain.CigaretteSource
import com.ixdetix.domain.CravingDay
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.DailyLog
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayStartMode
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.domain.QuitPlan
import com.ixdetix.domain.Sex
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.SmokingLedger
import com.ixdetix.domain.UserSettings
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so an absent value stays distinct from an empty one.
 */
@Serializable
data class PersistedStateDto(
    val profile: ProfileDto? = null,
    val ledger: Map<String, DailyLogDto> = emptyMap(),
    val settings: SettingsDto = SettingsDto(),
    val trackingStartDay: String? = null,
    val quitPlan: QuitPlanDto? = null,
    val reasonCaption: String? = null,
    val profileName: String? = null,
    val profileNameUpdatedAt: Long? = null,
)

/*
 * Converts the smoker profile, settings, quit plan and daily ledger between domain objects and
 * persistence DTOs, storing enums as raw string values. Reading is lenient: unknown raw values
 * either fall back to a default or are dropped, and every stored day key goes through storedDayKey
 * so that keys written with Arabic-Indic digits still parse. Ledger writing covers only the days
 * the caller passes in, and reading rebuilds the ledger from whatever keys the map holds.
 */

fun SmokerProfile.toDto() = ProfileDto(
    currentAge = currentAge,
    sex = sex.rawValue,
    yearsSmoking = yearsSmoking,
    baselineCigarettesPerDay = baselineCigarettesPerDay,
    extras = extras.map {
        ExtraHabitDto(
            habit = it.habit.rawValue,
            baselinePerDay = it.baselinePerDay,
            pricePerPack = it.pricePerPack,
            unitsPerPack = it.unitsPerPack,
        )
    },
    tracksCigarettes = tracksCigarettes,
)

/**
 * An unknown sex value becomes UNSTATED. An extra habit whose raw value is unknown is dropped, so
 * the extras list can come back shorter than it was written.
 */
fun ProfileDto.toDomain(): SmokerProfile = SmokerProfile(
    currentAge = currentAge,
    sex = Sex.fromRawValue(sex) ?: Sex.UNSTATED,
    yearsSmoking = yearsSmoking,
    baselineCigarettesPerDay = baselineCigarettesPerDay,
    extras = extras.mapNotNull { dto ->
        val habit = Habit.fromRawValue(dto.habit) ?: return@mapNotNull null
        ExtraHabit(
            habit = habit,
            baselinePerDay = dto.baselinePerDay,
            pricePerPack = dto.pricePerPack,
            unitsPerPack = dto.unitsPerPack,
        )
    },
    tracksCigarettes = tracksCigarettes,
)

/**
 * Only dayStartMode changes form, becoming its raw value; the other fields are copied unchanged.
 */
fun UserSettings.toDto() = SettingsDto(
    dailyReminderTime = dailyReminderTime,
    deadlineLocalTime = deadlineLocalTime,
    pricePerPack = pricePerPack,
    cigarettesPerPack = cigarettesPerPack,
    lifeTableRegion = lifeTableRegion,
    currencyCode = currencyCode,
    dayStartMode = dayStartMode.rawValue,
)

/**
 * Unlike sex, no fallback is applied here, so the result of DayStartMode.fromRawValue is used
 * directly.
 */
fun SettingsDto.toDomain(): UserSettings = UserSettings(
    dailyReminderTime = dailyReminderTime,
    deadlineLocalTime = deadlineLocalTime,
    pricePerPack = pricePerPack,
    cigarettesPerPack = cigarettesPerPack,
    lifeTableRegion = lifeTableRegion,
    currencyCode = currencyCode,
    dayStartMode = DayStartMode.fromRawValue(dayStartMode),
)

/**
 * Parses a stored day key. Arabic-Indic (U+0660..U+0669) and Extended
 * Arabic-Indic (U+06F0..U+06F9) digits are folded to ASCII first; every other
 * character passes through unchanged. Returns null when [DayKey] rejects the
 * result.
 */
fun storedDayKey(value: String): DayKey? = DayKey(
    buildString(value.length) {
        // Subtracting the block's zero gives the digit value as an Int, and adding it to '0' gives
        // the ASCII digit. For example, U+06F5 minus U+06F0 is 5, and '0' + 5 is '5'.
        for (c in value) {
            append(
                when (c) {
                    in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
                    in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
                    else -> c
                },
            )
        }
    },
)

/**
 * The start day is stored as its string value and is read back through storedDayKey.
 */
fun QuitPlan.toDto() = QuitPlanDto(
    startCigarettesPerDay = startCigarettesPerDay,
    startDay = startDay.value,
    weeks = weeks,
    days = customDays,
)

/**
 * Returns whatever QuitPlan.create (or createForDays, for a day count) gives for the stored values
 * once the day key has parsed.
 */
fun QuitPlanDto.toDomain(): QuitPlan? {
    // An unparseable day key yields no plan.
    val day = storedDayKey(startDay) ?: return null
    days?.let { return QuitPlan.createForDays(startCigarettesPerDay, day, it) }
    return QuitPlan.create(startCigarettesPerDay, day, weeks)
}

/**
 * Serializes the logged entries for [days], keyed by day value. Days without
 * an entry are left out; empty collections and a zero craving count are
 * written as null.
 */
fun SmokingLedger.toDto(days: List<DayKey>): Map<String, DailyLogDto> = days.mapNotNull { day ->
    entry(day)?.let { entry ->
        day.value to DailyLogDto(
            cigarettesSmoked = entry.cigarettesSmoked,
            isLogged = entry.isLogged,
            isCheckedIn = entry.isCheckedIn,
            loggedAtEpochMillis = entry.loggedAt?.toEpochMilli(),
            pouches = entry.pouches,
            vapes = entry.vapes,
            replacements = entry.replacements.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cravings = entry.cravings.beaten.takeIf { it > 0 },
            triggers = entry.cravings.triggers.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cigaretteTimes = entry.cigaretteEntries.takeIf { it.isNotEmpty() }?.map {
                // Each cigarette is stored as epoch milliseconds plus its source raw value, which
                // toLedger reads back as t and s.
                CigaretteEntryDto(it.time.toEpochMilli(), it.source.rawValue)
            },
            pouchTimes = entry.pouchEntries.takeIf { it.isNotEmpty() }?.map { CigaretteEntryDto(it.time.toEpochMilli(), it.source.rawValue) },
            vapeTimes = entry.vapeEntries.takeIf { it.isNotEmpty() }?.map { CigaretteEntryDto(it.time.toEpochMilli(), it.source.rawValue) },
            cravingTimes = entry.cravings.times.takeIf { it.isNotEmpty() }?.map { it.toEpochMilli() },
        )
    }
}.toMap()

/**
 * Rebuilds the ledger, keeping the map's iteration order through the LinkedHashMap. Missing
 * nullable fields become zero or empty, which undoes the null-for-empty writing in toDto.
 */
fun Map<String, DailyLogDto>.toLedger(): SmokingLedger {
    val entries = LinkedHashMap<DayKey, DailyLog>()
    forEach { (rawKey, dto) ->
        // An unparseable day key skips that day rather than failing the
        // whole ledger; unknown enum keys inside a day are dropped.
        val key = storedDayKey(rawKey) ?: return@forEach
        // Distinct raw keys can fold to the same DayKey. For example, one key written in ASCII
        // digits and one in Arabic-Indic digits for the same day both produce that DayKey, and the
        // later entry overwrites the earlier one.
        entries[key] = DailyLog(
            day = key,
            cigarettesSmoked = dto.cigarettesSmoked,
            isLogged = dto.isLogged,
            isCheckedIn = dto.isCheckedIn,
            loggedAt = dto.loggedAtEpochMillis?.let { Instant.ofEpochMilli(it) },
            pouches = dto.pouches,
            vapes = dto.vapes,
            replacements = (dto.replacements ?: emptyMap())
                .mapNotNull { (k, v) -> NicotineReplacement.fromRawValue(k)?.let { it to v } }
                .toMap(),
            cravings = CravingDay(
                beaten = dto.cravings ?: 0,
                triggers = (dto.triggers ?: emptyMap())
                    .mapNotNull { (k, v) -> CravingTrigger.fromRawValue(k)?.let { it to v } }
                    .toMap(),
                times = (dto.cravingTimes ?: emptyList()).map { Instant.ofEpochMilli(it) },
            ),
            cigaretteEntries = (dto.cigaretteTimes ?: emptyList()).map {
                // A cigarette whose source raw value is unknown is kept and treated as
                // ADDED_BY_USER instead of being dropped.
                CigaretteEntry(
                    time = Instant.ofEpochMilli(it.t),
                    source = CigaretteSource.fromRawValue(it.s) ?: CigaretteSource.ADDED_BY_USER,
                )
            },
            pouchEntries = (dto.pouchTimes ?: emptyList()).map { CigaretteEntry(Instant.ofEpochMilli(it.t), CigaretteSource.fromRawValue(it.s) ?: CigaretteSource.ADDED_BY_USER) },
            vapeEntries = (dto.vapeTimes ?: emptyList()).map { CigaretteEntry(Instant.ofEpochMilli(it.t), CigaretteSource.fromRawValue(it.s) ?: CigaretteSource.ADDED_BY_USER) },
        )
    }
    return SmokingLedger(entries)
}
