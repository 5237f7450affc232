package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.HeardAbout
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.Sex
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.UserSettings
import java.time.LocalDate
import java.util.Locale

/**
 * Accumulates the setup wizard's answers as Compose state shared across the
 * wizard steps: multi-select habits, `oneOfEach`, `perDay`/`price`, and ordered
 * `howMuchHabit` editing.
 */
class OnboardingDraft {
    // The additional habits selected besides cigarettes (cigarettes are always
    // counted and never selectable).
    var extras by mutableStateOf<List<ExtraHabit>>(emptyList())

    // The habit whose how-much step is currently being edited, one habit per
    // step, cigarettes first then the selected habits.
    var howMuchHabit by mutableStateOf(Habit.CIGARETTES)

    var age by mutableStateOf(40)
    var sex by mutableStateOf<Sex?>(null)
    var yearsSmoking by mutableStateOf(10)
    // Months smoking beyond the whole years, 0..11.
    var extraMonths by mutableStateOf(0)
    // Whether the years and age questions have been answered (sex counts once it is set).
    var answeredYears by mutableStateOf(false)
    var answeredAge by mutableStateOf(false)
    var cigarettesPerDay by mutableStateOf(10.0)

    // The picked starting photo, kept in memory.
    var photoBytes by mutableStateOf<ByteArray?>(null)

    var reason by mutableStateOf("")
    var heardAbout by mutableStateOf<HeardAbout?>(null)

    var plan by mutableStateOf(SetupPlanChoice.FOUR_WEEKS)
    var customLength by mutableStateOf(PlanLength.DEFAULT)
    var pricePerPack by mutableStateOf<Double?>(null)
    var cigarettesPerPack by mutableStateOf(20.0)
    // Whether the pack size has been given (a tap on it, or the example).
    var answeredPackSize by mutableStateOf(false)
    // Whether a plan length has been picked on the plan tab.
    var choseSetupPlan by mutableStateOf(false)
    // The older about-you step's money page, open over ABOUT_YOU.
    var showsMoneyPage by mutableStateOf(false)
    var reminderTime by mutableStateOf("20:00")
    // The currency money is shown in; the region's own until the user picks one.
    var currencyCode by mutableStateOf(UserSettings().resolvedCurrencyCode(Locale.getDefault().country.ifEmpty { null }))

    // App-lock opt-in.
    var wantsAppLock by mutableStateOf(false)
    // When the app asks for the lock code again; chosen alongside the lock opt-in.
    var appLockRelock by mutableStateOf(AppLockRelock.DEFAULT)

    fun planDays(): Int? {
        // The custom length is resolved against today's date. The !! throws if DayKey rejects
        // today's ISO date; a null from totalDays is passed through.
        val today = DayKey(LocalDate.now().toString())!!
        return plan.totalDays(customLength.days(today))
    }

    /**
     * A non-positive total of years and extra months becomes 0.5 so the profile never carries zero
     * years of smoking; a sex left unpicked becomes UNSTATED.
     */
    fun makeProfile(): SmokerProfile =
        SmokerProfile(
            currentAge = age,
            sex = sex ?: Sex.UNSTATED,
            yearsSmoking = (yearsSmoking + extraMonths / 12.0).let { if (it > 0) it else 0.5 },
            baselineCigarettesPerDay = cigarettesPerDay,
            extras = extras,
        )

    // Whether a habit is currently counted, per the selection so far on the
    // picker. Cigarettes are always counted.
    fun isCounting(habit: Habit): Boolean =
        if (habit == Habit.CIGARETTES) true else extras.any { it.habit == habit }

    // Flip a habit's selection on/off in the picker (cigarettes are not
    // toggleable). Newly added habits start with a default daily amount.
    fun toggle(habit: Habit) {
        // Cigarettes never enter extras, so howMuchOrder lists them exactly once.
        if (habit == Habit.CIGARETTES) return
        extras =
            if (isCounting(habit)) {
                extras.filterNot { it.habit == habit }
            } else {
                val defaultPerDay = if (habit == Habit.VAPES) 1.0 else 10.0
                ExtraHabit.oneOfEach(extras + ExtraHabit(habit, defaultPerDay))
            }
    }

    // The order of the how-much steps: cigarettes, then the additional habits
    // as they were selected.
    val howMuchOrder: List<Habit> get() = listOf(Habit.CIGARETTES) + extras.map { it.habit }

    fun perDay(habit: Habit): Double =
        if (habit == Habit.CIGARETTES) {
            cigarettesPerDay
        } else {
            // A habit that is not selected reads as 0.0 per day.
            extras.firstOrNull { it.habit == habit }?.baselinePerDay ?: 0.0
        }

    fun setPerDay(
        value: Double,
        habit: Habit,
    ) {
        if (habit == Habit.CIGARETTES) {
            cigarettesPerDay = value
        } else {
            // A new list is assigned rather than edited in place so Compose state sees the change.
            // A habit not in extras leaves every entry as it was.
            extras =
                extras.map {
                    if (it.habit == habit) {
                        // Every other field is copied from the old entry, so only the daily amount
                        // changes.
                        ExtraHabit(
                            habit,
                            baselinePerDay = value,
                            pricePerPack = it.pricePerPack,
                            unitsPerPack = it.unitsPerPack,
                        )
                    } else {
                        it
                    }
                }
        }
    }

    fun price(habit: Habit): Double? =
        if (habit == Habit.CIGARETTES) {
            pricePerPack
        } else {
            // A habit that is not selected, or has no price yet, reads as null.
            extras.firstOrNull { it.habit == habit }?.pricePerPack
        }

    fun setPrice(
        value: Double?,
        habit: Habit,
    ) {
        if (habit == Habit.CIGARETTES) {
            pricePerPack = value
        } else {
            extras =
                extras.map {
                    if (it.habit == habit) {
                        ExtraHabit(
                            habit,
                            baselinePerDay = it.baselinePerDay,
                            pricePerPack = value,
                            unitsPerPack = it.unitsPerPack,
                        )
                    } else {
                        it
                    }
                }
        }
    }

    /** Advance to the next habit in [howMuchOrder]; false once the order runs out. */
    fun nextHowMuch(): Boolean {
        // If howMuchHabit was deselected, indexOf gives -1 and this returns false without moving.
        val i = howMuchOrder.indexOf(howMuchHabit)
        if (i < 0 || i + 1 >= howMuchOrder.size) return false
        howMuchHabit = howMuchOrder[i + 1]
        return true
    }

    /** Move back to the previous habit; false when already at the first. */
    fun previousHowMuch(): Boolean {
        val i = howMuchOrder.indexOf(howMuchHabit)
        // Also covers -1, when the current habit is no longer in the order.
        if (i <= 0) return false
        howMuchHabit = howMuchOrder[i - 1]
        return true
    }
}
