/*
 * Computes the figures shown on a yearly plan card from BigDecimal prices: a monthly equivalent,
 * and whole-number saving or discount percentages. Each function is independent and stateless.
 */
package com.ixdetix.domain

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Yearly-card price decoration. Kept pure (no billing types).
 *
 * "Per month" is annual ÷ 12; the **saving** is measured against twelve monthly payments. Rounding: the /12
 * quotient rounds half-up, the percent rounds toward zero.
 */
object YearlyPlanPricing {
    private val TWELVE = BigDecimal(12)
    private val HUNDRED = BigDecimal(100)

    /** The annual price expressed as a monthly figure, rounded to [fractionDigits] — what the card prints
     *  ("$7.33"). The yearly charge itself is unchanged. */
    fun perMonth(annual: BigDecimal, fractionDigits: Int): BigDecimal =
        annual.divide(TWELVE, fractionDigits, RoundingMode.HALF_UP)

    /**
     * Whole-percent saving of paying [annual] once instead of [monthly] twelve times — `round down` of
     * `(1 − annual ÷ (12 × monthly)) × 100`. null when there's nothing sensible to claim (free, or no real
     * saving).
     */
    fun savingsPercent(annual: BigDecimal, monthly: BigDecimal): Int? {
        // A free or negative price on either side returns null, which also avoids dividing by
        // zero.
        if (annual.signum() <= 0 || monthly.signum() <= 0) return null
        val yearAtMonthly = monthly.multiply(TWELVE)
        // The ratio keeps 12 decimal places before truncating. For annual 88 and monthly 9.99: 88
        // ÷ 119.88 ≈ 0.73407, and (1 − 0.73407) × 100 = 26.59, which truncates to 26.
        val percent = BigDecimal.ONE.subtract(annual.divide(yearAtMonthly, 12, RoundingMode.HALF_UP))
            .multiply(HUNDRED).setScale(0, RoundingMode.DOWN).toInt()
        // An annual price at or above twelve monthly payments gives 0 or less, so it returns null.
        return percent.takeIf { it > 0 }
    }

    /**
     * Whole-percent discount of [price] against [reference] — `round down` of `(1 − price ÷ reference) × 100`.
     * null when either is not positive or there is no real discount.
     */
    fun discountPercent(price: BigDecimal, reference: BigDecimal): Int? {
        if (price.signum() <= 0 || reference.signum() <= 0) return null
        // For price 45 and reference 60, 0.75 becomes 25; a price at or above the reference
        // returns null.
        val percent = BigDecimal.ONE.subtract(price.divide(reference, 12, RoundingMode.HALF_UP))
            .multiply(HUNDRED).setScale(0, RoundingMode.DOWN).toInt()
        return percent.takeIf { it > 0 }
    }
}
