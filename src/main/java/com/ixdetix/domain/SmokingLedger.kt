/*
 * Keeps a per-day record of cigarette, pouch, vape, nicotine-replacement and craving data in one
 * mutable map, keyed by day, and derives streaks, averages and avoided totals from it. Every
 * writer reads the day's current DailyLog (or a blank one), builds a replacement through
 * DailyLog's own helpers and stores it back under the same key, so each day holds exactly one
 * value. The readers walk explicit day ranges with DayKeyService.addingDays, and treat an unlogged
 * day as the caller's baseline. No method reads a clock: callers supply "today" and every loggedAt
 * stamp.
 */
package com.ixdetix.domain

import java.time.Duration
import java.time.Instant
import kotlin.math.floor
import kotlin.math.max

/** Per-day log of habit counts keyed by [DayKey]; mutated in place, while [logging] returns an updated copy. */
class SmokingLedger(initialEntries: Map<DayKey, DailyLog> = emptyMap()) {

    /**
     * toMutableMap builds a new map, so later writes never reach the caller's initialEntries.
     */
    private val mutableEntries = initialEntries.toMutableMap()

    /**
     * Read-only view of the live map, not a snapshot: it reflects every later mutation.
     */
    val entries: Map<DayKey, DailyLog> get() = mutableEntries

    fun entry(day: DayKey): DailyLog? = mutableEntries[day]

    /**
     * Records `cigarettes` for `day`, plus any non-cigarette daily totals in
     * [extras] (habit → count). A present key replaces the prior total; an absent
     * key keeps it. Overwrites the cigarette count so re-logging today stays well-defined.
     * Backdated logs: pass the target [day].
     *
     * Pass [loggedAt] on every mutation so merges prefer the newer entry.
     */
    fun log(
        cigarettes: Double,
        day: DayKey,
        loggedAt: Instant,
        extras: Map<Habit, Double> = emptyMap(),
        replacements: Map<NicotineReplacement, Double> = emptyMap(),
    ) {
        // The prior day state is read before overwriting so that pouches, vapes, replacements,
        // cravings and detail lists can be carried forward.
        val previous = mutableEntries[day]
        // Cigarette entries are trimmed to the floored count; for example, 2.7 cigarettes over
        // five prior timestamps keeps the first two, and a negative count keeps none. An empty
        // replacements map leaves the prior replacement totals unchanged.
        mutableEntries[day] = DailyLog(
            day = day,
            // A typed 0 means smoke-free.
            cigarettesSmoked = cigarettes, isLogged = true,
            // A save is the day's check-in, also when timed cigarettes are carried over.
            isCheckedIn = true,
            loggedAt = loggedAt,
            // Pouches and vapes come from `extras` when present; an absent key keeps
            // the prior total. Nicotine replacements are merged onto the prior map,
            // with the new values winning per replacement.
            pouches = extras[Habit.POUCHES] ?: previous?.pouches,
            vapes = extras[Habit.VAPES] ?: previous?.vapes,
            replacements = (previous?.replacements ?: emptyMap()) + replacements,
            cravings = previous?.cravings ?: CravingDay(),
            // Carry the per-cigarette timestamps from any prior
            // day state. Trim to the logged count.
            cigaretteEntries = (previous?.cigaretteEntries ?: emptyList())
                .take(max(0, floor(cigarettes).toInt())),
            // Keep the per-instance detail lists in step with the logged totals:
            // never more logged instances than counted.
            pouchEntries = previous?.pouchEntries.kept(extras[Habit.POUCHES] ?: previous?.pouches),
            vapeEntries = previous?.vapeEntries.kept(extras[Habit.VAPES] ?: previous?.vapes),
        )
    }

    /** A prior list trimmed to the total it backs (never more instances than counted). */
    private fun List<CigaretteEntry>?.kept(total: Double?): List<CigaretteEntry> =
        (this ?: emptyList()).take(max(0, floor(total ?: 0.0).toInt()))

    /**
     * Appends one discrete per-cigarette log at [time] (tap-to-add) to [day].
     * [loggedAt] orders merges; [source] marks where the entry came from.
     */
    fun addCigarette(
        time: Instant,
        day: DayKey,
        loggedAt: Instant,
        source: CigaretteSource = CigaretteSource.ADDED_BY_USER,
    ) = addEntry(Habit.CIGARETTES, time, day, loggedAt, source)

    /** Moves the entry at [index] to [time] (tap it, set a new time). */
    fun editCigarette(day: DayKey, index: Int, time: Instant, loggedAt: Instant): Boolean =
        editEntry(Habit.CIGARETTES, day, index, time, loggedAt)

    /** Removes the entry at [index] (tap it, delete). */
    fun removeCigarette(day: DayKey, index: Int, loggedAt: Instant): Boolean =
        removeEntry(Habit.CIGARETTES, day, index, loggedAt)

    /** Appends one discrete per-instance log at [time] for any habit (cigarette,
     *  vape hit, or pouch packet) to [day], creating the day when it is missing.
     *  [loggedAt] orders merges; [source] marks where the entry came from. */
    fun addEntry(habit: Habit, time: Instant, day: DayKey, loggedAt: Instant,
                 source: CigaretteSource = CigaretteSource.ADDED_BY_USER) {
        // A missing day is created blank, so tapping an entry on an unlogged day still produces a
        // stored record.
        val entry = mutableEntries[day] ?: DailyLog(day = day)
        mutableEntries[day] = entry.addingEntry(habit, time, source, loggedAt)
    }

    /** Moves the [habit] entry at [index] to [time]; false when the day or entry is missing. */
    fun editEntry(habit: Habit, day: DayKey, index: Int, time: Instant, loggedAt: Instant): Boolean {
        // Returns false without touching the map when the day was never stored.
        val entry = mutableEntries[day] ?: return false
        // A null from editingEntry (for example, an index with no entry) also leaves the stored
        // day unchanged.
        val updated = entry.editingEntry(habit, index, time, loggedAt) ?: return false
        mutableEntries[day] = updated
        return true
    }

    /** Removes the [habit] entry at [index]; false when the day or entry is missing. */
    fun removeEntry(habit: Habit, day: DayKey, index: Int, loggedAt: Instant): Boolean {
        // Same contract as editEntry: false and no change when the day is absent.
        val entry = mutableEntries[day] ?: return false
        // A null from removingEntry means nothing was removed, so the old DailyLog stays in place.
        val updated = entry.removingEntry(habit, index, loggedAt) ?: return false
        mutableEntries[day] = updated
        return true
    }

    /**
     * Sets a habit's explicit total for [day], creating the day when it is missing.
     */
    fun setCount(habit: Habit, total: Double, day: DayKey, loggedAt: Instant) {
        // Creates the day when it is missing, so a total can be set before any other logging for
        // that day.
        val entry = mutableEntries[day] ?: DailyLog(day = day)
        mutableEntries[day] = entry.withCount(habit, total, loggedAt)
    }

    /**
     * Adds new nicotine replacement doses, merging them onto the day's prior
     * values so re-entering today totals up.
     * A non-positive added amount is a no-op for that replacement.
     */
    fun addReplacements(added: Map<NicotineReplacement, Double>, day: DayKey, loggedAt: Instant) {
        // The day is stored back even when every added amount is skipped, so a missing day is
        // created anyway.
        val entry = mutableEntries[day] ?: DailyLog(day = day)
        val merged = entry.replacements.toMutableMap()
        // Amounts add onto the prior total; for example, a prior 2.0 plus an added 1.0 gives 3.0,
        // while an added -1.0 or 0.0 is skipped.
        for ((kind, n) in added) if (n > 0) merged[kind] = (merged[kind] ?: 0.0) + n
        mutableEntries[day] = entry.withReplacements(merged, loggedAt)
    }

    /** Sets one replacement's total directly (a correction), or removes it
     *  entirely when [total] is not positive. */
    fun setReplacement(kind: NicotineReplacement, total: Double, day: DayKey, loggedAt: Instant) {
        // Unlike addReplacements, this replaces the total rather than adding to it.
        val entry = mutableEntries[day] ?: DailyLog(day = day)
        val merged = entry.replacements.toMutableMap()
        // Removing the key, rather than storing zero, keeps non-positive totals out of the map.
        if (total > 0) merged[kind] = total else merged.remove(kind)
        mutableEntries[day] = entry.withReplacements(merged, loggedAt)
    }

    // -- Cravings --

    /** Records one beaten craving for [day], optionally tagged with a trigger. */
    fun recordCraving(trigger: CravingTrigger?, day: DayKey, at: Instant? = null) {
        // No loggedAt is taken here; the craving tally is updated through withCravings alone.
        val entry = mutableEntries[day] ?: DailyLog(day = day)
        mutableEntries[day] = entry.withCravings(entry.cravings.adding(trigger, at))
    }

    /** Total cravings beaten over the seven days ending at [day] (inclusive). */
    fun cravingsThisWeek(day: DayKey): Int =
        (0..6).sumOf { mutableEntries[DayKeyService.addingDays(-it, day)]?.cravings?.beaten ?: 0 }

    /** Beaten cravings for each of the [days] ending at [endingAt] (inclusive),
     *  oldest first. */
    fun cravingsByDay(endingAt: DayKey, days: Int = 7): List<Int> =
        (days - 1 downTo 0).map { mutableEntries[DayKeyService.addingDays(-it, endingAt)]?.cravings?.beaten ?: 0 }

    /** Lifetime craving aggregate: counts, trigger mix, and times. */
    val allCravings: CravingDay
        get() {
            // Sums across every stored day, with no date bounds.
            var beaten = 0
            val triggers = mutableMapOf<CravingTrigger, Int>()
            val times = mutableListOf<Instant>()
            for (entry in mutableEntries.values) {
                beaten += entry.cravings.beaten
                // Times are appended in map iteration order, not sorted; readers that need order
                // must sort them.
                times += entry.cravings.times
                for ((trigger, n) in entry.cravings.triggers) {
                    // Trigger counts with the same key are summed across days.
                    triggers[trigger] = (triggers[trigger] ?: 0) + n
                }
            }
            // Builds a fresh aggregate each time it is read, so it always reflects the current
            // map.
            return CravingDay(beaten, triggers, times)
        }

    /** Longest gap between two consecutive cravings in time order, or `null` with fewer
     *  than two. */
    val longestStretchBetweenCravings: Duration?
        get() {
            // Sorting is required because allCravings concatenates times by day in map order.
            val times = allCravings.times.sorted()
            if (times.size < 2) return null
            // Gaps between neighbours: for cravings at 09:00, 12:00 and 13:00, the gaps are 3h and
            // 1h, so the result is 3h.
            return (1 until times.size)
                .map { Duration.between(times[it - 1], times[it]) }
                .maxOrNull()
        }

    /**
     * Returns a copy of this ledger with an added day logging — a pure helper for
     * previews and tests; [extras] as in [log].
     */
    fun logging(
        cigarettes: Double,
        day: DayKey,
        loggedAt: Instant,
        extras: Map<Habit, Double> = emptyMap(),
    ): SmokingLedger {
        // The constructor copies entries, so logging on the copy leaves this ledger untouched.
        val copy = SmokingLedger(entries)
        copy.log(cigarettes, day, loggedAt, extras)
        return copy
    }

    /**
     * Logs the same cigarette total for every calendar day in [from, through], inclusive
     * (period logging). A single-day range is just [log]; an inverted range is a no-op.
     * [loggedAt] stamps each per-day set so merges prefer the newer entry; [extras] as
     * in [log].
     */
    fun log(
        cigarettes: Double,
        from: DayKey,
        through: DayKey,
        loggedAt: Instant,
        extras: Map<Habit, Double> = emptyMap(),
    ) {
        // Returns before the loop so an inverted range cannot walk forever.
        if (from > through) return
        var day = from
        while (true) {
            // Each day goes through the single-day log, so each day keeps its own pouches,
            // replacements and detail lists.
            log(cigarettes, day, loggedAt, extras)
            // The loop stops on equality, so through must be reachable from from in one-day steps.
            if (day == through) return
            day = DayKeyService.addingDays(1, day)
        }
    }

    // -- Aggregate reads --

    /** Cigarettes counted for a day (unlogged = baseline). */
    fun effectiveCigarettes(day: DayKey, baselineCigarettesPerDay: Double): Double =
        effectiveCount(Habit.CIGARETTES, day, baselineCigarettesPerDay)

    /** A habit's count for a day: the day's [DailyLog.count], else the baseline
     *  floored at 0. */
    fun effectiveCount(habit: Habit, day: DayKey, baselinePerDay: Double): Double =
        mutableEntries[day]?.count(habit) ?: baselinePerDay.coerceAtLeast(0.0)

    /** A day is smoke-free only when explicitly logged at 0 (default CIGARETTES). */
    fun isSmokeFree(day: DayKey, habit: Habit = Habit.CIGARETTES): Boolean =
        mutableEntries[day]?.let { it.isLogged && it.recorded(habit) == 0.0 } ?: false

    /** Total smoke-free days ever (no date bounds; a count, so clock-free). */
    val totalSmokeFreeDays: Int
        get() = smokeFreeDayCount(Habit.CIGARETTES)

    /** Smoke-free day count for any [habit]. */
    fun smokeFreeDayCount(habit: Habit): Int =
        mutableEntries.values.count { it.isLogged && it.recorded(habit) == 0.0 }

    /**
     * Every smoke-free cigarette day, ascending.
     */
    val smokeFreeDaysAscending: List<DayKey>
        get() = smokeFreeDays(Habit.CIGARETTES)

    /**
     * Sorted by DayKey ordering; only explicitly logged zero days count, never unlogged ones.
     */
    fun smokeFreeDays(habit: Habit): List<DayKey> =
        mutableEntries.filterValues { it.isLogged && it.recorded(habit) == 0.0 }.keys.sorted()

    /**
     * Start of the current sustained smoke-free period. Walking the logged days in
     * order from the first smoke-free one, a run of [relapseDays] or more consecutive
     * logged smoking days counts as a relapse, and the next smoke-free day starts a new
     * period; shorter runs of smoking days are forgiven.
     *
     * Null when no logged day is smoke-free.
     */
    fun currentSmokeFreePeriodStart(relapseDays: Int = SUSTAINED_RELAPSE_DAYS, habit: Habit = Habit.CIGARETTES): DayKey? {
        // Only logged days take part, sorted by day, so gaps between logged days do not break a
        // smoking run.
        val logged = mutableEntries.filterValues { it.isLogged }.toSortedMap()
        // Returns null when no logged day has a recorded zero for the habit.
        val firstSmokeFree = logged.entries.firstOrNull { it.value.recorded(habit) == 0.0 }?.key ?: return null
        var start = firstSmokeFree
        var smokingRun = 0
        var awaitingRestart = false
        for ((day, entry) in logged) {
            // Days before the first smoke-free one cannot start or break a period.
            if (day < firstSmokeFree) continue
            // A logged day with no recorded value for this habit is skipped and leaves the run
            // unchanged.
            val used = entry.recorded(habit) ?: continue
            if (used > 0.0) {
                smokingRun += 1
                // Once the run reaches relapseDays, the next smoke-free day restarts the period.
                // For example, with 7, seven straight smoking days after Jan 1 followed by a
                // smoke-free Jan 9 moves the start to Jan 9, while six such days keep Jan 1.
                if (smokingRun >= relapseDays) awaitingRestart = true
                continue
            }
            // The first smoke-free day after a sustained relapse starts a new period.
            if (awaitingRestart) {
                start = day
                awaitingRestart = false
            }
            // Any smoke-free day forgives a shorter smoking run by resetting the count.
            smokingRun = 0
        }
        // While a sustained relapse has no smoke-free day after it, the earlier start is still
        // returned.
        return start
    }

    /**
     * The current sustained smoke-free period's length in years up to [today], anchored at
     * [currentSmokeFreePeriodStart]; 0.0 when there is no period or it has not yet begun.
     */
    fun currentSmokeFreePeriodYears(today: DayKey, relapseDays: Int = SUSTAINED_RELAPSE_DAYS): Double {
        // Uses the default CIGARETTES habit of currentSmokeFreePeriodStart.
        val start = currentSmokeFreePeriodStart(relapseDays) ?: return 0.0
        val days = com.ixdetix.domain.DayKeyService.daysBetween(start, today)
        // Dividing by 365.25 averages leap years; for example, 730 days gives about 1.999 years,
        // and a start on or after today gives 0.0.
        return if (days <= 0) 0.0 else days.toDouble() / SmokingModel.daysPerYear
    }

    /** Lifetime total abstinence in years — the sum of every smoke-free cigarette day. */
    val abstinenceYears: Double
        get() = totalSmokeFreeDays.toDouble() / SmokingModel.daysPerYear

    // -- Sums over explicit bounded ranges (no clock) --

    fun avoidedCigarettes(from: DayKey, through: DayKey, baselineCigarettesPerDay: Double): Double =
        avoided(Habit.CIGARETTES, from, through, baselineCigarettesPerDay)

    /** Total averted across a range for any [habit]: baseline − effective per day. */
    fun avoided(habit: Habit, from: DayKey, through: DayKey, baselinePerDay: Double): Double =
        reduceDays(from, through) { acc, d -> acc + (baselinePerDay - effectiveCount(habit, d, baselinePerDay)) }

    /**
     * Unlogged days add the full baseline, so the sum is the estimated total consumed over the
     * range.
     */
    fun cigarettesSinceTrackingStarted(from: DayKey, through: DayKey, baselineCigarettesPerDay: Double): Double =
        reduceDays(from, through) { acc, d -> acc + effectiveCigarettes(d, baselineCigarettesPerDay) }

    /**
     * Average daily rate over the `days` ending at [endDay] (inclusive).
     * The [endDay] is caller-supplied so this stays a pure function.
     */
    fun recentDailyRate(endDay: DayKey, days: Int = 7, baselineCigarettesPerDay: Double): Double =
        recentDailyRate(Habit.CIGARETTES, endDay, days, baselineCigarettesPerDay)

    /** [recentDailyRate] generalized to any habit: mean of the effective daily count. */
    fun recentDailyRate(habit: Habit, endDay: DayKey, days: Int = 7, baselinePerDay: Double): Double {
        // A non-positive window has no days to average, so the baseline is returned.
        if (days <= 0) return baselinePerDay
        // The start is days - 1 back, so the window includes endDay; for example, days = 7 covers
        // endDay minus 6 through endDay.
        val start = DayKeyService.addingDays(-(days - 1), endDay)
        // Unlogged days contribute the baseline, which pulls a sparse window toward it.
        val sum = reduceDays(start, endDay) { acc, d -> acc + effectiveCount(habit, d, baselinePerDay) }
        // Divides by the requested day count, which equals the number of days reduced.
        return sum / days.toDouble()
    }

    /** Folds [accumulate] over each day from [from] to [through], inclusive, starting at 0. */
    private fun reduceDays(
        from: DayKey,
        through: DayKey,
        accumulate: (Double, DayKey) -> Double,
    ): Double {
        // An inverted range contributes nothing, which keeps the range sums at 0.
        if (from > through) return 0.0
        var acc = 0.0
        var day = from
        while (true) {
            // accumulate is called once per day in ascending order.
            acc = accumulate(acc, day)
            // The check comes after accumulation, so through itself is included.
            if (day == through) return acc
            day = DayKeyService.addingDays(1, day)
        }
    }

    // -- Equality --

    override fun equals(other: Any?): Boolean =
        other is SmokingLedger && mutableEntries == other.mutableEntries

    /**
     * Hashes the current contents, matching equals; the value changes whenever the ledger is
     * mutated.
     */
    override fun hashCode(): Int = mutableEntries.hashCode()

    /**
     * Holds the default relapse threshold used by the smoke-free period readers.
     */
    companion object {
        /**
         * Consecutive smoking days that count as a sustained relapse.
         */
        const val SUSTAINED_RELAPSE_DAYS = 7
    }

}
