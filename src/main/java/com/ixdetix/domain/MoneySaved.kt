/*
 * Turns cigarette and extra-habit counts into money saved, and parses counts and prices that users
 * type in. The shared unit is the price of one cigarette, which is the pack price divided by the
 * pack size. Savings, walk-down and yearly figures multiply counts by that price. The guarded
 * functions return zero instead of dividing by a non-positive pack size or pricing a non-finite
 * price or count. Ledger-backed functions read per-day counts over DayKey ranges and add the extra
 * lanes, each at its own price, to the main lane. Lanes without a price are skipped. The object
 * holds no state.
 */
package com.ixdetix.domain

import java.util.Locale
import kotlin.math.floor

/**
 * The money side: pure arithmetic over prices and ledger counts.
 */
object MoneySaved {

    /** Savings is (avoided) * (price per pack divided by units per pack). Zero on bad input. */
    fun saved(avoidedCigarettes: Double, pricePerPack: Double, cigarettesPerPack: Double): Double {
        // For example, 40 avoided at a 10.0 pack of 20 gives 40 * 0.5 = 20.0.
        if (cigarettesPerPack <= 0 || !pricePerPack.isFinite() || !avoidedCigarettes.isFinite()) return 0.0
        return avoidedCigarettes * (pricePerPack / cigarettesPerPack)
    }

    /** Price per single cigarette, from the pack price. Zero on bad input. */
    fun pricePerCigarette(pricePerPack: Double, cigarettesPerPack: Double): Double {
        if (cigarettesPerPack <= 0 || !pricePerPack.isFinite()) return 0.0
        return pricePerPack / cigarettesPerPack
    }

    /**
     * Savings from following the planned walk-down from [startCigarettesPerDay]
     * for [throughDays] days. Each day adds the start rate minus the plan's
     * target (never below zero), then the total is priced per cigarette.
     * Without [totalDays] every target is zero.
     */
    fun walkDownSavings(
        startCigarettesPerDay: Double,
        pricePerPack: Double,
        cigarettesPerPack: Double,
        totalDays: Int?,
        throughDays: Int
    ): Double {
        // A non-positive or non-finite start rate, or no days, yields zero before any loop runs.
        if (throughDays <= 0 || startCigarettesPerDay <= 0 || !startCigarettesPerDay.isFinite()) return 0.0
        var avoided = 0.0
        for (day in 0 until throughDays) {
            // Day indices start at 0. With a null totalDays the target is 0, so the whole start
            // rate counts as avoided every day.
            val target = totalDays?.let { QuitPlanPolicy.targetCigarettes(startCigarettesPerDay, it, day) } ?: 0.0
            // The clamp keeps a target above the start rate from subtracting from savings.
            avoided += maxOf(0.0, startCigarettesPerDay - target)
        }
        // Counts are summed first and priced once. For example, 3 days at 10 with targets 10, 5
        // and 0 avoid 15 cigarettes.
        return avoided * pricePerCigarette(pricePerPack, cigarettesPerPack)
    }

    /** Avoided cigarettes in pack units. */
    fun packsAvoided(avoidedCigarettes: Double, cigarettesPerPack: Double): Double {
        if (cigarettesPerPack <= 0 || !avoidedCigarettes.isFinite()) return 0.0
        return avoidedCigarettes / cigarettesPerPack
    }

    /** Floored to one decimal: never claims a pack partway saved. */
    fun packsText(packs: Double): String {
        if (!packs.isFinite() || packs <= 0) return "0"
        // Flooring at tenths never rounds up. For example, 2.37 becomes 23.7, then 23, then 2.3.
        val floored = floor(packs * 10) / 10
        // Whole values such as 3.0 print as "3". Locale.ROOT keeps the decimal point a dot
        // whatever the device locale.
        return if (floored == floor(floored)) floored.toInt().toString()
               else String.format(Locale.ROOT, "%.1f", floored)
    }

    /** A positive whole number of 1-6 digits, or null. */
    fun parseWholeCount(text: String): Int? {
        val trimmed = text.trim()
        // At most six digits keeps the value at or below 999999, so the Int accumulation cannot
        // overflow.
        if (trimmed.isEmpty() || trimmed.length > 6) return null
        var value = 0
        for (c in trimmed) {
            // Character.digit also accepts decimal digits from other scripts, and any other
            // character rejects the whole entry.
            val digit = Character.digit(c, 10)
            if (digit < 0) return null
            value = value * 10 + digit
        }
        // Inputs that are all zeros, such as "0" or "000", give null.
        return value.takeIf { it > 0 }
    }

    /**
     * Lenient price entry: thousands separators vanish, a part of exactly 3
     * digits after a single kind of separator reads as thousands, and
     * otherwise the last separator is taken to be the decimal point. Null for
     * anything that is not a positive price.
     */
    fun parsePrice(text: String): Double? {
        // A minus sign anywhere rejects the entry, so a negative price is never parsed by dropping
        // the sign.
        if (text.contains('-')) return null

        // Fold any Unicode decimal digits and the Arabic decimal and thousands
        // separators onto ASCII forms; every other character is dropped.
        val unified = StringBuilder(text.length)
        for (ch in text) {
            val digit = Character.digit(ch, 10)
            when {
                digit >= 0 -> unified.append('0' + digit)
                ch == '.' || ch == ',' -> unified.append(ch)
                ch == '\u066B' -> unified.append('.')
                ch == '\u066C' -> unified.append(',')
            }
        }

        if (unified.none { it.isDigit() }) return null

        // These are positions within the normalized text, so they line up with the digit counts
        // used below.
        val separators = unified.indices.filter { !unified[it].isDigit() }
        val digits = StringBuilder(unified.filter { it.isDigit() })
        val lastSeparator = separators.lastOrNull()
        if (lastSeparator != null) {
            // Only digits follow the last separator, so this is the count of trailing digits.
            val afterLast = unified.length - lastSeparator - 1
            val sameGlyph = separators.map { unified[it] }.toSet().size == 1
            // "1,234" has three trailing digits and one glyph, so it reads as 1234. "1.234,5" puts
            // the point before the final digit, giving 1234.5. "1,234.567" mixes glyphs, so it
            // reads as 1234.567.
            if (!(afterLast == 3 && sameGlyph)) {
                digits.insert(digits.length - afterLast, '.')
            }
        }

        // Zero, such as "0,00", is rejected along with anything that fails to parse.
        return digits.toString().toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
    }

    /** One lane's yearly cost before and now, and the difference saved. */
    data class AnnualWalkDown(val before: Double, val now: Double, val saved: Double) {
        /**
         * Lets the extra lanes be folded into one yearly total.
         */
        operator fun plus(other: AnnualWalkDown) =
            AnnualWalkDown(before + other.before, now + other.now, saved + other.saved)
    }

    /**
     * A year at the current rate versus a year at the baseline rate, at the
     * same price: the gap is the year's worth.
     */
    fun annualWalkDown(
        baselineCigarettesPerDay: Double,
        currentCigarettesPerDay: Double,
        pricePerPack: Double,
        cigarettesPerPack: Double
    ): AnnualWalkDown {
        val perCigarette = pricePerCigarette(pricePerPack, cigarettesPerPack)
        if (perCigarette <= 0 || !baselineCigarettesPerDay.isFinite() || !currentCigarettesPerDay.isFinite()) {
            return AnnualWalkDown(0.0, 0.0, 0.0)
        }
        // 365.25 averages leap years into the year. For example, 20 a day at 0.5 comes to 3652.5.
        // Negative rates clamp to zero, but saved goes negative when the current rate exceeds the
        // baseline.
        val before = maxOf(0.0, baselineCigarettesPerDay) * perCigarette * SmokingModel.daysPerYear
        val now = maxOf(0.0, currentCigarettesPerDay) * perCigarette * SmokingModel.daysPerYear
        return AnnualWalkDown(before, now, before - now)
    }

    /**
     * The extra lanes' standing savings, each priced on its own rule from
     * the ledger. Lanes without a price add nothing.
     */
    fun extrasSaved(extras: List<ExtraHabit>, ledger: SmokingLedger, from: DayKey, through: DayKey): Double =
        extras.sumOf { extra ->
            val price = extra.pricePerPack ?: return@sumOf 0.0
            // Each lane is priced with its own pack price and units per pack, not the main lane's.
            saved(
                ledger.avoided(extra.habit, from, through, extra.baselinePerDay),
                price,
                extra.unitsPerPack
            )
        }

    /**
     * What the extra lanes save over a year at the recent rate against the
     * baseline, per lane by its own price. Lanes without a price add nothing.
     */
    fun extrasAnnualWalkDown(extras: List<ExtraHabit>, ledger: SmokingLedger, endDay: DayKey): AnnualWalkDown =
        extras.fold(AnnualWalkDown(0.0, 0.0, 0.0)) { acc, extra ->
            val price = extra.pricePerPack ?: return@fold acc
            // The current rate comes from the ledger's recent rate ending at endDay, falling back
            // to the lane's baseline.
            acc + annualWalkDown(
                baselineCigarettesPerDay = extra.baselinePerDay,
                currentCigarettesPerDay = ledger.recentDailyRate(
                    extra.habit,
                    endDay,
                    baselinePerDay = extra.baselinePerDay
                ),
                pricePerPack = price,
                cigarettesPerPack = extra.unitsPerPack
            )
        }

    /** One day's standing savings: every lane included. */
    data class SavingsPoint(val day: DayKey, val saved: Double)

    /**
     * Cumulative savings per day from [from] through [through]: each lane's
     * baseline minus the day's effective count, so a day above baseline
     * counts against you. Empty for a reversed or overly long range.
     */
    fun dailySavingsSeries(
        ledger: SmokingLedger,
        from: DayKey,
        through: DayKey,
        baselineCigarettesPerDay: Double,
        pricePerPack: Double,
        cigarettesPerPack: Double,
        extras: List<ExtraHabit> = emptyList()
    ): List<SavingsPoint> {
        /**
         * A reversed range gives an empty result, and the 5000-day cap bounds the loop and the
         * list size.
         */
        if (from > through || DayKeyService.daysBetween(from, through) >= 5000) return emptyList()
        val points = mutableListOf<SavingsPoint>()
        var avoided = 0.0
        var extrasSaved = 0.0
        var day = from
        while (true) {
            // This is a running total, so a day above baseline lowers every later point.
            avoided += baselineCigarettesPerDay -
                ledger.effectiveCigarettes(day, baselineCigarettesPerDay)
            extras.forEach { extra ->
                val extraPrice = extra.pricePerPack ?: return@forEach
                val lane = extra.baselinePerDay -
                    ledger.effectiveCount(extra.habit, day, extra.baselinePerDay)
                extrasSaved += saved(lane, extraPrice, extra.unitsPerPack)
            }
            // The main lane's cumulative count is repriced at each point. The extras were priced
            // day by day because each lane has its own price.
            points += SavingsPoint(
                day,
                saved(avoided, pricePerPack, cigarettesPerPack) + extrasSaved
            )
            // Breaking before advancing includes the through day. Because from ≤ through, this
            // equality is eventually reached.
            if (day == through) break
            day = DayKeyService.addingDays(1, day)
        }
        return points
    }
}
