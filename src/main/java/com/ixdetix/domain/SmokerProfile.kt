/*
 * Holds a mutable user profile and normalises its input at construction. Years and the cigarette
 * baseline clamp at zero, extras keep one entry per habit, and cigarettes are forced on when no
 * extras remain. Habit queries read cigarettes from baselineCigarettesPerDay and every other habit
 * from the extras list, with cigarettes listed first. equals, hashCode and toString cover the same
 * six properties.
 */
package com.ixdetix.domain

import kotlin.math.max

/**
 * The user's profile that personalized calculations read from: age, sex, years smoking, and a daily
 * baseline per tracked habit. Cigarettes are always tracked when there are no other habits.
 */
class SmokerProfile(
    currentAge: Int,
    sex: Sex,
    yearsSmoking: Double,
    baselineCigarettesPerDay: Double,
    // Habits other than cigarettes; reduced to at most one entry per habit.
    extras: List<ExtraHabit> = emptyList(),
    tracksCigarettes: Boolean = true,
) {
    var currentAge: Int = currentAge

    var sex: Sex = sex

    /**
     * Only construction clamps the value, so later assignments can store negatives.
     */
    var yearsSmoking: Double = max(0.0, yearsSmoking)

    /**
     * The setter reapplies oneOfEach, so assigned lists are reduced the same way as the
     * constructor argument.
     */
    var extras: List<ExtraHabit> = ExtraHabit.oneOfEach(extras)
        set(value) {
            field = ExtraHabit.oneOfEach(value)
        }

    /**
     * Reads this.extras, the already reduced property, so extras must stay declared above this
     * line. With no extras, cigarettes are tracked even if false was passed.
     */
    var tracksCigarettes: Boolean = tracksCigarettes || this.extras.isEmpty()

    /** Cigarettes/day; clamped to ≥ 0 at construction, and 0 when cigarettes aren't tracked. */
    var baselineCigarettesPerDay: Double =
        if (this.tracksCigarettes) max(0.0, baselineCigarettesPerDay) else 0.0

    /** The habits being counted for this user, cigarettes first. */
    val trackedHabits: List<Habit>
        get() =
            buildList {
                if (tracksCigarettes) add(Habit.CIGARETTES)
                for (extra in extras) {
                    add(extra.habit)
                }
            }

    /**
     * trackedHabits is empty only when tracksCigarettes is later set false and extras is empty,
     * and then cigarettes is reported as the lead.
     */
    val leadingHabit: Habit get() = trackedHabits.firstOrNull() ?: Habit.CIGARETTES

    /** The behavior baseline for a tracked habit, in that habit's own unit (an untracked habit reads 0). */
    fun baselinePerDay(habit: Habit): Double {
        // Cigarettes never consult extras, and a habit absent from extras reads 0.0 rather than
        // null.
        if (habit == Habit.CIGARETTES) return baselineCigarettesPerDay
        return extra(habit)?.baselinePerDay ?: 0.0
    }

    /** The leading habit's baseline in its own unit. */
    val leadingBaselinePerDay: Double get() = baselinePerDay(leadingHabit)

    /** Whether the life forecast applies: it needs cigarettes to be tracked. */
    val hasLifeForecast: Boolean get() = tracksCigarettes

    /** The entry for [habit] among the extras, or null. */
    fun extra(habit: Habit): ExtraHabit? = extras.find { it.habit == habit }

    /**
     * Compares every mutable property, so two profiles stop being equal once either one is edited.
     */
    override fun equals(other: Any?) =
        other is SmokerProfile &&
            currentAge == other.currentAge &&
            sex == other.sex &&
            yearsSmoking == other.yearsSmoking &&
            baselineCigarettesPerDay == other.baselineCigarettesPerDay &&
            extras == other.extras &&
            tracksCigarettes == other.tracksCigarettes

    /**
     * Must combine the same properties as equals. Multiplying by 31 at each step keeps field order
     * significant in the hash.
     */
    override fun hashCode(): Int {
        var result = currentAge
        result = 31 * result + sex.hashCode()
        result = 31 * result + yearsSmoking.hashCode()
        result = 31 * result + baselineCigarettesPerDay.hashCode()
        result = 31 * result + extras.hashCode()
        result = 31 * result + tracksCigarettes.hashCode()
        return result
    }

    /**
     * Lists the same six properties that equals compares.
     */
    override fun toString() = "SmokerProfile(currentAge=$currentAge, sex=$sex, yearsSmoking=$yearsSmoking, " +
        "baselineCigarettesPerDay=$baselineCigarettesPerDay, extras=$extras, " +
        "tracksCigarettes=$tracksCigarettes)"
}
