/*
 * An immutable record of one day's cigarette, pouch and vape totals, with optional timed entries,
 * comfort-support doses and cravings. Construction goes through the companion invoke, which orders
 * entries, raises each total to at least its entry count and clamps negatives to zero.
 * @ConsistentCopyVisibility makes copy as private as the constructor. Every change returns a new
 * copy. Add, edit and remove pick one habit's list and total with entries() and recorded(),
 * rebuild them through the private with(), then stamp loggedAt, keeping the old stamp when none is
 * passed.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlin.math.floor

/** One calendar date's complete Log entry: every habit plus comfort supports. */
@ConsistentCopyVisibility
data class DailyLog private constructor(
    val dayKey: DayKey,
    val cigarettesSmoked: Double,
    val isLogged: Boolean,
    val isCheckedIn: Boolean,
    val loggedAt: Instant?,
    val pouches: Double?,
    val vapes: Double?,
    /** Dose totals for comfort supports. */
    val replacements: Map<NicotineReplacement, Double>,
    val cravings: CravingDay,
    /** Optional timed events. Their size is derived; the total never loses data. */
    val cigaretteEntries: List<CigaretteEntry>,
    /** Optional timed pouch events. Their size is derived; the total never loses data. */
    val pouchEntries: List<CigaretteEntry>,
    /** Optional timed vape events. Their size is derived; the total never loses data. */
    val vapeEntries: List<CigaretteEntry>,
) {
    /** Returns a reviewed copy with one clean added cigarette. */
    fun addingCigarette(
        time: Instant,
        source: CigaretteSource = CigaretteSource.ADDED_BY_USER,
        loggedAt: Instant? = null,
    ): DailyLog {
        // Cigarette-specific wrapper. The habit-generic addingEntry does the work.
        return addingEntry(Habit.CIGARETTES, time, source, loggedAt)
    }

    /** Returns a copy with one timed event replaced in chronological position. */
    fun editingCigarette(
        index: Int,
        time: Instant,
        loggedAt: Instant? = null,
    ): DailyLog? {
        return editingEntry(Habit.CIGARETTES, index, time, loggedAt)
    }

    /** Returns a reviewed copy with one timed cigarette removed. */
    fun removingCigarette(
        index: Int,
        loggedAt: Instant? = null,
    ): DailyLog? {
        return removingEntry(Habit.CIGARETTES, index, loggedAt)
    }

    /**
     * Picks the timed-entry list that belongs to the given habit.
     */
    fun entries(habit: Habit): List<CigaretteEntry> = when (habit) {
        Habit.CIGARETTES -> cigaretteEntries
        Habit.POUCHES -> pouchEntries
        Habit.VAPES -> vapeEntries
    }

    /**
     * Gives the stored total even when the day is not logged, unlike count(). The cigarette total
     * is never null. Pouch and vape totals are null when nothing was ever recorded.
     */
    fun recorded(habit: Habit): Double? = when (habit) {
        Habit.CIGARETTES -> cigarettesSmoked
        Habit.POUCHES -> pouches
        Habit.VAPES -> vapes
    }

    /**
     * Replaces one habit's list and total together. A null total keeps the existing total, which
     * is how edits that leave the count alone reuse it.
     */
    private fun with(
        habit: Habit,
        entries: List<CigaretteEntry>,
        total: Double?,
    ): DailyLog = when (habit) {
        Habit.CIGARETTES -> copy(
            cigarettesSmoked = total ?: cigarettesSmoked,
            cigaretteEntries = entries,
        )
        Habit.POUCHES -> copy(
            pouches = total ?: pouches,
            pouchEntries = entries,
        )
        Habit.VAPES -> copy(
            vapes = total ?: vapes,
            vapeEntries = entries,
        )
    }

    /**
     * Appends the event, reorders the list and adds one to the total, counting a null total as
     * zero. For example, null pouches becomes 1.0. Only cigarettes can switch isLogged on.
     */
    fun addingEntry(
        habit: Habit,
        time: Instant,
        source: CigaretteSource = CigaretteSource.ADDED_BY_USER,
        loggedAt: Instant? = null,
    ): DailyLog = with(
        habit = habit,
        entries = CigaretteEntry.ordered(entries(habit) + CigaretteEntry(time, source)),
        total = (recorded(habit) ?: 0.0) + 1,
    ).copy(
        isLogged = isLogged || habit == Habit.CIGARETTES,
        loggedAt = loggedAt ?: this.loggedAt,
    )

    fun editingEntry(
        habit: Habit,
        index: Int,
        time: Instant,
        loggedAt: Instant? = null,
    ): DailyLog? {
        val current = entries(habit)
        // An out-of-range index gives null instead of throwing.
        if (index !in current.indices) return null
        val updated = current.toMutableList().also {
            it[index] = it[index].copy(time = time)
        }
        // Reorders because the new time can move the entry. The total stays unchanged.
        return with(habit, CigaretteEntry.ordered(updated), null)
            .copy(loggedAt = loggedAt ?: this.loggedAt)
    }

    fun removingEntry(
        habit: Habit,
        index: Int,
        loggedAt: Instant? = null,
    ): DailyLog? {
        val current = entries(habit)
        if (index !in current.indices) return null
        val updated = current.toMutableList().also { it.removeAt(index) }
        return with(
            habit = habit,
            entries = updated,
            total = maxOf(updated.size.toDouble(), (recorded(habit) ?: 0.0) - 1),
        ).copy(loggedAt = loggedAt ?: this.loggedAt)
    }

    /** Returns a copy with replaced cigarette times; the total is left unchanged. */
    internal fun withCigaretteEntries(entries: List<CigaretteEntry>): DailyLog {
        // Plain copy, with no ordering and no raising of the total.
        return copy(cigaretteEntries = entries)
    }

    /**
     * Passes a null total so the habit's total stays as it was.
     */
    internal fun withEntries(habit: Habit, entries: List<CigaretteEntry>): DailyLog =
        with(habit, entries, total = null)

    /** Returns a copy with the given total, dropping timed entries beyond it. */
    internal fun withTotal(total: Double): DailyLog {
        // Negative totals become 0, which also drops every entry.
        val nonNegative = maxOf(0.0, total)
        // A fractional total keeps only the entries its floor covers. For example, 2.7 with 4
        // entries keeps the first 2, while the stored total stays 2.7.
        val retainedEntryCount = minOf(floor(nonNegative).toInt(), cigaretteEntries.size)
        return copy(
            cigarettesSmoked = nonNegative,
            cigaretteEntries = cigaretteEntries.take(retainedEntryCount),
        )
    }

    /**
     * Each dose is clamped at zero, as in invoke.
     */
    internal fun withReplacements(
        replacements: Map<NicotineReplacement, Double>,
        loggedAt: Instant? = null,
    ): DailyLog = copy(
        loggedAt = loggedAt ?: this.loggedAt,
        replacements = replacements.mapValues { (_, amount) ->
            maxOf(0.0, amount)
        },
    )

    fun withCravings(cravings: CravingDay): DailyLog = copy(cravings = cravings)

    fun withCount(
        habit: Habit,
        total: Double,
        loggedAt: Instant? = null,
    ): DailyLog {
        // Floors, then clamps, so the stored total is whole. For example, 3.9 becomes 3.0 and
        // keeps the first 3 entries, and -1 becomes 0.0 and drops them all.
        val count = maxOf(0.0, floor(total))
        return with(
            habit = habit,
            entries = entries(habit).take(count.toInt()),
            total = count,
        ).copy(
            isLogged = isLogged || habit == Habit.CIGARETTES,
            loggedAt = loggedAt ?: this.loggedAt,
        )
    }

    fun count(habit: Habit): Double? {
        // Every habit reads as null until the day is logged.
        if (!isLogged) return null
        return when (habit) {
            Habit.CIGARETTES -> cigarettesSmoked
            Habit.POUCHES -> pouches
            Habit.VAPES -> vapes
        }
    }

    companion object {
        /** Orders the timed entries and keeps every total at least as large as its timed entries. */
        operator fun invoke(
            day: DayKey,
            cigarettesSmoked: Double = 0.0,
            isLogged: Boolean = false,
            isCheckedIn: Boolean? = null,
            loggedAt: Instant? = null,
            pouches: Double? = null,
            vapes: Double? = null,
            replacements: Map<NicotineReplacement, Double> = emptyMap(),
            cravings: CravingDay = CravingDay(),
            cigaretteEntries: List<CigaretteEntry> = emptyList(),
            pouchEntries: List<CigaretteEntry> = emptyList(),
            vapeEntries: List<CigaretteEntry> = emptyList(),
        ): DailyLog {
            val timedCigarettes = CigaretteEntry.ordered(cigaretteEntries)
            val timedPouches = CigaretteEntry.ordered(pouchEntries)
            val timedVapes = CigaretteEntry.ordered(vapeEntries)
            return DailyLog(
                dayKey = day,
                cigarettesSmoked = maxOf(
                    0.0,
                    maxOf(cigarettesSmoked, timedCigarettes.size.toDouble()),
                ),
                isLogged = isLogged || timedCigarettes.isNotEmpty(),
                isCheckedIn = isCheckedIn ?: (isLogged && timedCigarettes.isEmpty()),
                loggedAt = loggedAt,
                pouches = countAtLeast(pouches, timedPouches.size),
                vapes = countAtLeast(vapes, timedVapes.size),
                replacements = replacements.mapValues { (_, amount) ->
                    maxOf(0.0, amount)
                },
                cravings = cravings,
                cigaretteEntries = timedCigarettes,
                pouchEntries = timedPouches,
                vapeEntries = timedVapes,
            )
        }

        private fun countAtLeast(
            value: Double?,
            entries: Int,
        ): Double? = if (value == null && entries == 0) {
            null
        } else {
            maxOf(0.0, maxOf(value ?: 0.0, entries.toDouble()))
        }
    }
}
