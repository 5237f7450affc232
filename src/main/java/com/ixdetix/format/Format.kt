/*
 * Turns domain values into localized display strings: durations in years become hero figures and
 * won-back labels, amounts become currency text, and day keys and instants become date labels.
 * Every text goes through t or p. Plural phrases from the private plural helpers are also cut down
 * to bare unit words by unitWord. hero feeds winBack, which winBackFree then reworks for day
 * counting, and winBackParts backs both the detailed and short won-back texts. The only shared
 * mutable state is currencyCode, which money and currencySymbol read on each call, so setting it
 * changes all later money output.
 */
package com.ixdetix.format

import com.ixdetix.domain.Currency
import com.ixdetix.domain.CurrencyInfo
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.DurationComponents
import com.ixdetix.domain.Habit
import com.ixdetix.domain.Milestone
import com.ixdetix.domain.MilestoneKind
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.domain.SmokingModel
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Locale

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

/** Formats durations, money and dates for display. */
object Format {
    /** Small nudge against floating-point rounding at whole-day boundaries. */
    private const val DAY_ROUNDING_TOLERANCE = 1e-6

    /** Explicitly chosen currency (ISO code), or null to follow the locale. */
    @Volatile
    var currencyCode: String? = null

    /**
     * Returns null for a code that Currency.info does not know; otherwise returns the same
     * localized name that currencyLabel uses.
     */
    fun currencyName(code: String): String? =
        Currency.info(code)?.let { localizedCurrencyName(it) }

    // Non-English UIs use the platform's localized name when it is a real name, not just the code.
    private fun localizedCurrencyName(info: CurrencyInfo): String {
        // English keeps the domain's own name and never asks the platform.
        if (L10n.locale.language == "en") return info.name
        // java.util.Currency.getInstance throws for an unknown code, and runCatching turns that
        // into null. A display name equal to the code is what the platform gives when it has no
        // real name, so that case and blank results fall back to info.name.
        return runCatching { java.util.Currency.getInstance(info.code).getDisplayName(L10n.locale) }.getOrNull()
            ?.takeIf { it.isNotBlank() && it != info.code }
            ?: info.name
    }

    /**
     * An unknown code is shown as the raw code with no symbol, for example "XYZ" stays "XYZ".
     */
    fun currencyLabel(code: String): String {
        val info = Currency.info(code) ?: return code
        return "${localizedCurrencyName(info)} (${info.symbol})"
    }

    /**
     * Months are added after the years only when there are some, so a YearsAndMonths value with
     * zero months reads as the years phrase alone.
     */
    fun durationYears(value: Double): String =
        when (val c = DurationComponents.components(value)) {
            is DurationComponents.Hours -> pluralHours(c.hours)
            is DurationComponents.Days -> pluralDays(c.days)
            is DurationComponents.Months -> pluralMonths(c.months)
            is DurationComponents.YearsAndMonths ->
                pluralYears(c.years).let { if (c.months <= 0) it else t("%1\$s, %2\$s", it, pluralMonths(c.months)) }
        }

    /**
     * value holds only the localized number and unit holds the phrase with that number cut out, so
     * together they can be laid out apart. isNothing is true only for a zero-hour value, and
     * winBack uses it to tell nothing won from something won.
     */
    data class HeroDuration(
        val value: String,
        val unit: String,
        val detail: String?,
        val isNothing: Boolean,
        /** Unit of the value: "hour", "day", "month" or "year". */
        val unitKind: String,
        /** The plural phrase for the value, e.g. "42 days". */
        val phrase: String,
    )

    /** The hero ladder: hours → days → months → years + months. Whole numbers only. */
    fun hero(value: Double): HeroDuration =
        when (val c = DurationComponents.components(value)) {
            is DurationComponents.Hours -> HeroDuration(L10n.count(c.hours), unitWord(pluralHours(c.hours), c.hours), null, c.hours == 0, "hour", pluralHours(c.hours))
            is DurationComponents.Days -> HeroDuration(L10n.count(c.days), unitWord(pluralDays(c.days), c.days), null, false, "day", pluralDays(c.days))
            is DurationComponents.Months -> HeroDuration(L10n.count(c.months), unitWord(pluralMonths(c.months), c.months), null, false, "month", pluralMonths(c.months))
            is DurationComponents.YearsAndMonths -> HeroDuration(
                L10n.count(c.years),
                unitWord(pluralYears(c.years), c.years),
                if (c.months == 0) null else p("and %1\$d months", c.months),
                false,
                "year",
                pluralYears(c.years),
            )
        }

    /**
     * The plain texts of the won-back display. winBackFree copies it and replaces the labels,
     * caption and spoken text with day-counting wording.
     */
    data class WinBack(
        val hero: HeroDuration,
        val hasWonSomething: Boolean,
        val label: String,
        val shortLabel: String,
        val caption: String,
        /** Short unit for the circular counter: hrs, days, mths or yrs. */
        val circularUnit: String,
        val spoken: String,
    )

    /**
     * When nothing is recovered yet, the hero switches to the goal, so the counter shows what
     * could be won back, with "TO WIN BACK" and "if you stop". Otherwise it shows the recovered
     * amount against the goal.
     */
    fun winBack(recoveredYears: Double, goalYears: Double): WinBack {
        val recovered = hero(recoveredYears)
        val hasWonSomething = !recovered.isNothing
        /**
         * hero(goalYears) is computed only on the nothing-won path; the circular unit below
         * follows whichever hero was picked.
         */
        val heroDuration = if (hasWonSomething) recovered else hero(goalYears)
        return WinBack(
            hero = heroDuration,
            hasWonSomething = hasWonSomething,
            label = if (hasWonSomething) t("WON BACK") else t("TO WIN BACK"),
            shortLabel = if (hasWonSomething) t("Won back") else t("To win back"),
            caption = if (hasWonSomething) t("of the %1\$s", durationYears(goalYears)) else t("if you stop"),
            circularUnit = when (heroDuration.unitKind) {
                "day" -> t("days")
                "year" -> t("yrs")
                "month" -> t("mths")
                else -> t("hrs")
            },
            spoken = if (hasWonSomething) {
                // The spoken form uses the minute-precise winBackDetailed for the recovered part
                // and the coarser durationYears for the goal.
                t("You have won back %1\$s, of the %2\$s you can win back.", winBackDetailed(recoveredYears), durationYears(goalYears))
            } else {
                t("There is %1\$s to win back if you stop.", durationYears(goalYears))
            },
        )
    }

    /** Whole days contained in [recoveredYears]. */
    fun freeDays(recoveredYears: Double): Int =
        if (abs(recoveredYears) > Double.MAX_VALUE || recoveredYears <= 0) {
            // Zero, negative values and infinities all give 0. NaN fails both tests and goes on to
            // the floor below.
            0
        } else {
            // Slight upward nudge so rounding noise does not lose a day at exact boundaries.
            floor(recoveredYears * SmokingModel.daysPerYear * (1 + 1e-6) + DAY_ROUNDING_TOLERANCE).toInt()
        }

    /**
     * Keeps winBack's hero and circular unit but counts in whole days. For example, goalYears 1.0
     * gives a goal of round(365.25) = 365 days.
     */
    fun winBackFree(recoveredYears: Double, goalYears: Double, habit: String): WinBack {
        val base = winBack(recoveredYears, goalYears)
        val days = freeDays(recoveredYears)
        // Math.round rounds halves up, so 2 years gives 730.5, which becomes 731.
        val goal = Math.round(goalYears * SmokingModel.daysPerYear).toInt()
        // Any value other than "pouches" uses the vape wording.
        val pouches = habit == "pouches"
        // Below one whole day the hero shows "0 days".
        val heroDays = if (days <= 0) {
            // The zero-day hero has isNothing set to true and unit kind "day", so the display
            // matches the "0 days" wording.
            HeroDuration(L10n.count(0), unitWord(pluralDays(0), 0), null, true, "day", pluralDays(0))
        } else {
            // From one day on, the hero is winBack's hero. That can be in hours, months or years,
            // not days, depending on DurationComponents.
            base.hero
        }
        return base.copy(
            hero = heroDays,
            label = if (pouches) t("WITHOUT POUCHES") else t("WITHOUT VAPES"),
            shortLabel = if (pouches) t("Without pouches") else t("Without vapes"),
            caption = t("toward %1\$d days", goal),
            spoken = when {
                // Exactly one day gets its own singular sentence, because t does not pluralize the
                // way p does.
                days == 1 && pouches -> t("1 day without pouches, toward %1\$d days.", goal)
                days == 1 -> t("1 day without vapes, toward %1\$d days.", goal)
                pouches -> t("%1\$d days without pouches, toward %2\$d days.", days, goal)
                else -> t("%1\$d days without vapes, toward %2\$d days.", days, goal)
            },
        )
    }

    /**
     * The when is exhaustive over Habit, so adding a Habit value fails to compile until a label is
     * added here.
     */
    fun daysWithoutLabel(habit: Habit): String = when (habit) {
        Habit.POUCHES -> t("DAYS WITHOUT POUCHES")
        Habit.VAPES -> t("DAYS WITHOUT VAPES")
        Habit.CIGARETTES -> t("DAYS WITHOUT SMOKING")
    }

    /** The challenge number we're climbing toward: the next rung of the ladder
     *  (7, 30, 90, 180, 365), then the next full year once a year is passed. */
    fun freeDaysGoal(days: Int): Int {
        // Returns the first rung strictly above days. For example 45 gives 90, and 7 gives 30
        // because 7 is not below 7.
        listOf(7, 30, 90, 180, 365).forEach { if (days < it) return it }
        // Past the ladder the goal is the next whole multiple of 365 above days. For example 400
        // gives (1 + 1) × 365 = 730, and exactly 365 also gives 730.
        return ((days / 365) + 1) * 365
    }

    /**
     * A split of a won-back span for the detailed and short texts. hours is 0 to 23 and minutes is
     * 0 to 59.
     */
    data class WinBackParts(val days: Int, val hours: Int, val minutes: Int)

    /**
     * Zero, negative or infinite input gives all zeros.
     */
    fun winBackParts(years: Double): WinBackParts {
        if (abs(years) > Double.MAX_VALUE || years <= 0) return WinBackParts(0, 0, 0)
        /**
         * The minutes are floored after the same small upward nudge as freeDays. For example 0.01
         * years gives 5259.6 minutes, then 5259, split into 3 days, 15 hours and 39 minutes.
         */
        val totalMinutes = floor(years * SmokingModel.daysPerYear * 24 * 60 * (1 + 1e-6)).toLong()
        val days = totalMinutes / (24 * 60)
        val hours = (totalMinutes % (24 * 60) / 60).toInt()
        val minutes = (totalMinutes % 60).toInt()
        return WinBackParts(days.toInt(), hours, minutes)
    }

    /**
     * Zero parts are left out, so 3 days and 39 minutes reads without an hours phrase.
     */
    fun winBackDetailed(years: Double): String {
        val p = winBackParts(years)
        val parts = buildList {
            if (p.days > 0) add(pluralDays(p.days))
            if (p.hours > 0) add(pluralHours(p.hours))
            // The minutes phrase is also added when nothing came before it, so an empty span still
            // reads as "0 minutes" and not as an empty string.
            if (p.minutes > 0 || isEmpty()) add(pluralMinutes(p.minutes))
        }
        return parts.joinToString(" ")
    }

    /**
     * Shows only the two largest units. Minutes are dropped once there are days, and hours are
     * dropped when zero.
     */
    fun winBackShort(years: Double): String {
        val p = winBackParts(years)
        return when {
            p.days > 0 -> if (p.hours > 0) {
                t("%1\$dd %2\$dh", p.days, p.hours)
            } else {
                t("%1\$dd", p.days)
            }
            p.hours > 0 -> t("%1\$dh %2\$dm", p.hours, p.minutes)
            // Spans under a minute, including zero, fall to "0d" and not "0m".
            p.minutes > 0 -> t("%1\$dm", p.minutes)
            else -> t("%1\$dd", 0)
        }
    }

    /** Compact days/hours/minutes label for a span in seconds. */
    fun stretchShort(seconds: Long): String {
        // Negative spans are clamped to zero, so they read as "0m".
        val s = max(0L, seconds)
        val d = s / 86_400
        val h = (s % 86_400) / 3_600
        // Taking the remainder by the day and then by the hour leaves the minutes within the hour.
        // For example 90_061 seconds is 1 day, 1 hour and 1 minute, shown as "1d 1h".
        val m = (s % 86_400 % 3_600) / 60
        return when {
            d > 0 -> if (h > 0) t("%1\$dd %2\$dh", d, h) else t("%1\$dd", d)
            h > 0 -> t("%1\$dh %2\$dm", h, m)
            else -> t("%1\$dm", m)
        }
    }

    /** Advances the recovered amount along the exponential recovery curve by the
     *  elapsed part of today; the result stays below the goal. */
    fun liveRecoveredYears(recoveredYears: Double, goalYears: Double, dayFraction: Double): Double {
        // Inputs outside the open curve are returned unchanged: no goal, nothing recovered,
        // already at or past the goal, or no elapsed time. This also keeps the log below finite.
        if (goalYears <= 0 || recoveredYears <= 0 || recoveredYears >= goalYears || dayFraction <= 0) return recoveredYears
        val tau = SmokingModel.recoveryTauYears
        // Inverts recovered = goal × (1 − e^(−a/tau)) to find how many years of abstinence a would
        // give the current amount.
        val abstinenceYears = -tau * ln(1 - recoveredYears / goalYears)
        val advanced = abstinenceYears + dayFraction.coerceIn(0.0, 1.0) / SmokingModel.daysPerYear
        // Adding the day's share of a year and mapping back always lands below the goal, because
        // exp stays positive. For example goal 10 and recovered 5 give a ≈ 3.0013; half a day adds
        // 0.00137, and the result is about 5.0016.
        return goalYears * (1 - exp(-advanced / tau))
    }

    /** Total year + month components, for tabular display. */
    fun yearsAndMonths(value: Double): Pair<Int, Int> {
        // Only a YearsAndMonths result gives numbers; hour, day and month results all give 0 to 0.
        val c = DurationComponents.components(value)
        return if (c is DurationComponents.YearsAndMonths) c.years to c.months else 0 to 0
    }

    /**
     * These are getters, not stored strings, so each read translates again in the current
     * language.
     */
    val LOGGED_TODAY: String get() = t("Logged")
    val PRESUMED_TODAY: String get() = t("Presumed until logged")
    val NOT_LOGGED_TODAY_SHORT: String get() = t("Not logged yet")

    fun checkInCountdown(minutesRemaining: Double): String = t("%1\$s until check-in", durationMinutes(minutesRemaining))

    /** Coarse countdown in whole hours; under an hour and overdue get fixed wording. */
    fun checkInCountdownApprox(minutesRemaining: Double): String {
        // NaN, infinities, zero and overdue values all ask for the check-in now.
        if (!minutesRemaining.isFinite() || minutesRemaining <= 0) return t("Check in now")
        if (minutesRemaining < 60) return t("Under an hour until check-in")
        // Rounds to the nearest hour, so 100 minutes gives about 2 hours. coerceAtLeast keeps the
        // count at 1 or more.
        val hours = round(minutesRemaining / 60.0).toInt().coerceAtLeast(1)
        return t("About %1\$s until check-in", pluralHours(hours))
    }

    /**
     * Non-finite or non-positive input reads as zero minutes. Otherwise the value is rounded to
     * whole minutes: 135.4 gives 2 hours and 15 minutes, and 120 gives just 2 hours.
     */
    fun durationMinutes(value: Double): String {
        if (!value.isFinite() || value <= 0) return pluralMinutes(0)
        var totalMinutes = value.roundToInt()
        var hours = totalMinutes / 60
        var minutes = totalMinutes % 60
        if (minutes == 60) {
            hours += 1
            minutes = 0
        }
        totalMinutes = hours * 60 + minutes
        return when {
            hours == 0 -> pluralMinutes(minutes)
            minutes <= 0 -> pluralHours(hours)
            else -> t("%1\$s, %2\$s", pluralHours(hours), pluralMinutes(minutes))
        }
    }

    /**
     * Negative counts are clamped to zero after rounding, so −2.3 reads as 0 cigarettes.
     */
    fun cigarettes(value: Double): String =
        pluralCigarettes(maxOf(0, value.roundToInt()))

    /**
     * Same rounding and clamping as cigarettes, but gives the bare localized number.
     */
    fun count(value: Double): String =
        L10n.count(maxOf(0, value.roundToInt()))

    /** How far the current target is below last week's target and the starting count. */
    fun planReduction(target: Double, weekAgoTarget: Double, startCount: Double): String {
        // Both differences are rounded to whole counts before they are compared.
        val sinceWeekGoal = (weekAgoTarget - target).roundToInt()
        val sinceStart = (startCount - target).roundToInt()
        return when {
            // Any target at or above the starting count is described as the start, whatever last
            // week's target was.
            sinceStart <= 0 -> t("Where you\u2019re starting from")
            // The weekly part is shown only when it differs from the overall cut. In the first
            // week, when last week's target equals the start, only the overall sentence appears.
            // For example target 15, last week 17 and start 20 give 2 and 5.
            sinceWeekGoal > 0 && sinceStart > sinceWeekGoal ->
                t("%1\$d fewer than last week. %2\$d fewer than when you started", sinceWeekGoal, sinceStart)
            else -> t("%1\$d fewer than when you started", sinceStart)
        }
    }

    fun days(value: Int): String = pluralDays(value)

    /**
     * Formats value as currency. The chosen currencyCode wins over the locale's currency, and
     * wholeUnits or a currency without cents removes the fraction digits.
     */
    fun money(value: Double, locale: Locale = Locale.getDefault(), wholeUnits: Boolean = false): String {
        // An Arabic UI formats with Arabic-Indic digits.
        val nuLocale = if (L10n.language == "ar") {
            // Keeps the caller's region, so the locale's own currency and layout still apply, and
            // adds the Unicode "nu" keyword for Arabic-Indic digits.
            Locale.Builder().setLanguage("ar").setRegion(locale.country)
                .setUnicodeLocaleKeyword("nu", "arab").build()
        } else {
            locale
        }
        val formatter = NumberFormat.getCurrencyInstance(nuLocale)
        // An unknown chosen code makes getInstance throw. runCatching turns that into null, so the
        // locale's currency is used instead.
        val explicit = currencyCode?.let { code -> runCatching { java.util.Currency.getInstance(code) }.getOrNull() }
        if (explicit != null) {
            formatter.currency = explicit
            if (explicit.defaultFractionDigits >= 0) {
                formatter.minimumFractionDigits = explicit.defaultFractionDigits
                formatter.maximumFractionDigits = explicit.defaultFractionDigits
            }
            // FLOOR means a chosen currency never rounds an amount up to the next minor unit.
            formatter.roundingMode = RoundingMode.FLOOR
        } else if (locale.country.isEmpty()) {
            // A bare language tag has no region to take a currency from.
            formatter.currency = java.util.Currency.getInstance("USD")
        }
        // This runs after the explicit settings, so whole units override the currency's default
        // fraction digits.
        if (wholeUnits || hasNoCents(formatter.currency)) {
            formatter.minimumFractionDigits = 0
            formatter.maximumFractionDigits = 0
        }
        // With an explicit currency the formatter floors, so the operand is nudged up
        // to keep values that land just below a minor unit from losing it.
        return formatter.format(
            if (!value.isFinite()) {
                // NaN and infinities are shown as zero in the currency.
                0.0
            } else if (explicit != null) {
                // For example 4.9999999999 would floor to 4.99. Adding 1e-9 makes it 5.0000000009,
                // which floors to 5.00.
                value + 1e-9
            } else {
                value
            },
        )
    }

    /**
     * Always formats US dollars with exactly two decimals, whatever the user's chosen currency.
     */
    fun previewUSD(value: Double, locale: Locale = L10n.locale): String {
        // English readers get the US format; other languages keep their own layout.
        val displayLocale = if (locale.language == "en") Locale.US else locale
        val formatter = NumberFormat.getCurrencyInstance(displayLocale)
        // Setting the currency to USD makes non-US locales render their own marker, such as "US$",
        // which the isolation below looks for.
        formatter.currency = java.util.Currency.getInstance("USD")
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 2
        // In right-to-left languages, U+2066 and U+2069 wrap "US$" as a left-to-right isolate, so
        // the bidi algorithm keeps it in one piece.
        val rendered = formatter.format(value)
        // Isolate the LTR "US$" so right-to-left text does not reorder it.
        return if (locale.language in setOf("ar", "he", "iw")) rendered.replace("US\$", "\u2066US\$\u2069") else rendered
    }

    /** Symbol of the chosen currency, else of the locale's region, else "$". */
    fun currencySymbol(locale: Locale = Locale.getDefault()): String {
        // The chosen code is read once into a local, so a change made by another thread cannot
        // split this call.
        val code = currencyCode
        code?.let { runCatching { java.util.Currency.getInstance(it).getSymbol(locale) }.getOrNull() }?.let { return it }
        // A locale with no region has no currency, so the symbol is "$" directly.
        if (locale.country.isEmpty()) return "$"
        return runCatching { java.util.Currency.getInstance(locale).getSymbol(locale) }.getOrDefault("$")
    }

    /** True when the currency is shown without fraction digits. */
    private fun hasNoCents(currency: java.util.Currency?): Boolean =
        if (currency == null) false
        else currency.defaultFractionDigits == 0 || currency.currencyCode in WHOLE_ON_APPLE

    /**
     * The text from MoneySaved.packsText is rewritten character by character. ASCII digits become
     * the locale's digits by offset from its zero digit, and '.' becomes the decimal separator;
     * other characters pass through unchanged.
     */
    fun packs(packs: Double, locale: Locale = Locale.getDefault()): String {
        val symbols = DecimalFormatSymbols.getInstance(locale)
        return MoneySaved.packsText(packs).map { character ->
            when (character) {
                in '0'..'9' -> symbols.zeroDigit + (character - '0')
                '.' -> symbols.decimalSeparator
                else -> character
            }
        }.joinToString("")
    }

    // Currencies that are also shown in whole units, beyond those with zero default fraction digits.
    private val WHOLE_ON_APPLE = setOf("IDR", "HUF", "COP")

    /**
     * Gives an editable number with no currency symbol and no grouping, so it can be typed over
     * and parsed back. A regionless locale has no currency, so two decimals are always shown.
     */
    fun priceForEditing(price: Double, locale: Locale = Locale.getDefault()): String {
        val currency = locale.country.takeIf { it.isNotEmpty() }?.let { country ->
            runCatching { java.util.Currency.getInstance(locale) }.getOrNull()
        }
        // Whole prices in cent-free currencies are edited without decimals.
        val noCents = hasNoCents(currency)
        val symbols = DecimalFormatSymbols.getInstance(locale)
        // Only whole prices lose their decimals. In a currency without cents, 1500.0 gives "1500"
        // but 1500.5 still gives "1500.50".
        val plain = if (noCents && price == round(price)) {
            // Formatting with Locale.ROOT yields ASCII digits and a '.' separator, which the
            // mapping below relies on before swapping in the locale's own characters.
            java.lang.String.format(Locale.ROOT, "%.0f", price)
        } else {
            java.lang.String.format(Locale.ROOT, "%.2f", price)
        }
        // Same digit and separator mapping as packs. For example, with zero digit U+0660, '1'
        // becomes U+0661.
        return plain.map { character ->
            when (character) {
                in '0'..'9' -> symbols.zeroDigit + (character - '0')
                '.' -> symbols.decimalSeparator
                else -> character
            }
        }.joinToString("")
    }

    /**
     * Returns the note only when the chosen code matches the default for the locale's region,
     * ignoring letter case. A regionless locale passes null to Currency.defaultCode.
     */
    fun currencyRegionLine(chosenCode: String, locale: Locale = Locale.getDefault()): String? {
        val defaultAtHome = Currency.defaultCode(locale.country.ifEmpty { null })
        return if (chosenCode.equals(defaultAtHome, ignoreCase = true)) {
            t("Currency automatically chosen by your device\u2019s region")
        } else {
            null
        }
    }

    /**
     * The first four kinds have habit-specific wording and ignore milestone.count. The two
     * life-reclaimed kinds ignore habit and pluralize on count.
     */
    fun milestone(milestone: Milestone, habit: Habit = Habit.CIGARETTES): String = when (milestone.kind) {
        MilestoneKind.FIRST_SMOKE_FREE_DAY -> when (habit) {
            Habit.POUCHES -> t("Your first day without pouches.")
            Habit.VAPES -> t("Your first day without vapes.")
            Habit.CIGARETTES -> t("Your first smoke-free day.")
        }
        MilestoneKind.FIRST_WEEK_SMOKE_FREE -> when (habit) {
            Habit.POUCHES -> t("Seven days without pouches.")
            Habit.VAPES -> t("Seven days without vapes.")
            Habit.CIGARETTES -> t("Seven smoke-free days.")
        }
        MilestoneKind.FIRST_MONTH_SMOKE_FREE -> when (habit) {
            Habit.POUCHES -> t("Thirty days without pouches.")
            Habit.VAPES -> t("Thirty days without vapes.")
            Habit.CIGARETTES -> t("Thirty smoke-free days.")
        }
        MilestoneKind.ONE_YEAR_SMOKE_FREE -> when (habit) {
            Habit.POUCHES -> t("A full year without pouches.")
            Habit.VAPES -> t("A full year without vapes.")
            Habit.CIGARETTES -> t("A full year of smoke-free days.")
        }
        // Each when over MilestoneKind and Habit is exhaustive, so a new value in either enum
        // needs a new branch here.
        MilestoneKind.DAY_OF_LIFE_RECLAIMED -> p("That is %1\$d days of your life won back.", milestone.count)
        MilestoneKind.WEEK_OF_LIFE_RECLAIMED -> p("That is %1\$d weeks of your life won back.", milestone.count)
    }

    /**
     * Today and yesterday get words. Other days get a short month-and-day label, with the year
     * added only when it differs from today's year.
     */
    fun dayLabel(day: DayKey, today: DayKey): String {
        if (day == today) return t("Today")
        if (day == DayKeyService.addingDays(-1, today)) return t("Yesterday")
        val date = localDate(day) ?: return day.value
        // If either key does not parse, the raw key text is shown rather than a wrong date.
        val currentYear = localDate(today)?.year ?: return day.value
        // The patterns go through t, so a translation can supply its own field order.
        return date.format(L10n.dateFormatter(if (date.year == currentYear) t("MMM d") else t("MMM d, yyyy")))
    }

    /**
     * Unparsable keys fall back to their raw text, as in the other date labels.
     */
    fun panelDayLabel(day: DayKey): String {
        val date = localDate(day) ?: return day.value
        return date.format(L10n.dateFormatter(t("EEEE, MMM d")))
    }

    fun fullDayLabel(day: DayKey): String {
        val date = localDate(day) ?: return day.value
        return date.format(L10n.dateFormatter(t("EEEE, MMM d, yyyy")))
    }

    fun mediumDate(day: DayKey): String {
        val date = localDate(day) ?: return day.value
        return date.format(L10n.dateFormatter(t("MMM d, yyyy")))
    }

    /**
     * Accepts only three dash-separated integer parts. An impossible date, such as month 2 day 30,
     * makes LocalDate.of throw DateTimeException, which gives null.
     */
    fun localDate(day: DayKey): LocalDate? {
        val parts = day.value.split("-")
        if (parts.size != 3) return null
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        val dayOfMonth = parts[2].toIntOrNull() ?: return null
        return try {
            LocalDate.of(year, month, dayOfMonth)
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * Builds a zero-padded year-month-day key in Locale.US, so the digits stay ASCII and localDate
     * can split it back. The result is nullable because DayKey.invoke may refuse the string.
     */
    fun dayKey(date: LocalDate): DayKey? =
        DayKey.invoke(String.format(Locale.US, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth))

    /** A reminder time ("HH:mm") formatted as a localized clock time; unparseable input is returned as is. */
    fun timeOfDayLabel(value: String): String {
        // Takes the hour and minute from the parsed value, which then display in the translated
        // 12-hour pattern.
        val time = DayKeyService.parseTimeOfDay(value) ?: return value
        val clock = LocalTime.of(time.hour, time.minute)
        return clock.format(L10n.dateFormatter(t("h:mm a")))
    }

    /**
     * Text that is not an ISO instant reads "Unknown". Instants in the future are clamped to zero
     * seconds and read "Just now".
     */
    fun relativeTime(isoInstant: String, now: Instant = Instant.now()): String {
        val then = try {
            Instant.parse(isoInstant)
        } catch (_: DateTimeParseException) {
            return t("Unknown")
        }
        val seconds = Duration.between(then, now).seconds.coerceAtLeast(0)
        return when {
            seconds < 60 -> t("Just now")
            // The counts are floored: 119 seconds reads as 1 minute, and 2_591_999 seconds as 29
            // days.
            seconds < 3_600 -> p("%1\$d minutes ago", (seconds / 60).toInt())
            seconds < 86_400 -> p("%1\$d hours ago", (seconds / 3_600).toInt())
            // From 2_592_000 seconds, which is 30 days, onward, the label becomes a calendar date
            // in the system default time zone.
            seconds < 2_592_000 -> p("%1\$d days ago", (seconds / 86_400).toInt())
            else -> LocalDate.ofInstant(then, ZoneId.systemDefault())
                .format(L10n.dateFormatter(t("MMM d, yyyy")))
        }
    }

    // Unit word = the localized plural phrase minus its number, whether the number
    // leads, trails or sits inside the phrase.
    private fun unitWord(phrase: String, n: Int): String {
        // The number is formatted by the same L10n.count that the plural phrases are expected to
        // contain. For example, "42 days" with "42" gives "days".
        val number = L10n.count(n)
        return when {
            phrase.startsWith("$number ") -> phrase.removePrefix("$number ")
            phrase.endsWith(" $number") -> phrase.removeSuffix(" $number")
            else -> phrase.replace(number, "").trim()
        }
    }

    fun dayUnit(n: Int): String = unitWord(pluralDays(n), n)
    fun yearUnit(n: Int): String = unitWord(pluralYears(n), n)

    // Drops a doubled final period, leaving an ellipsis alone.
    fun sentence(text: String): String =
        if (text.endsWith("..") && !text.endsWith("...")) text.dropLast(1) else text

    fun cigaretteUnit(n: Int): String = unitWord(pluralCigarettes(n), n)

    /**
     * Each helper passes the count to p with an English plural key, and the rest of this object
     * builds its counts on these six helpers.
     */
    private fun pluralHours(count: Int): String = p("%1\$d hours", count)
    private fun pluralDays(count: Int): String = p("%1\$d days", count)
    private fun pluralMonths(count: Int): String = p("%1\$d months", count)
    private fun pluralYears(count: Int): String = p("%1\$d years", count)
    private fun pluralMinutes(count: Int): String = p("%1\$d minutes", count)
    private fun pluralCigarettes(count: Int): String = p("%1\$d cigarettes", count)

    /** Clock-free labels for the snooze choices. */
    fun snoozeTitle(choice: NotificationPlanningPolicy.SnoozeChoice): String = when (choice) {
        NotificationPlanningPolicy.SnoozeChoice.IN_15_MINUTES -> t("In 15 minutes")
        NotificationPlanningPolicy.SnoozeChoice.IN_1_HOUR -> t("In 1 hour")
        NotificationPlanningPolicy.SnoozeChoice.THIS_EVENING -> t("This evening")
        NotificationPlanningPolicy.SnoozeChoice.TOMORROW -> t("Tomorrow")
    }
}
