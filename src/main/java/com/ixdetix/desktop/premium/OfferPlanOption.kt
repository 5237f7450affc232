/*
 * Holds one purchasable plan's display strings and splits its total price into a figure and a
 * unit.
 */
package com.ixdetix.desktop.premium

/**
 * One purchasable plan: the row the user can pick. Prices are display
 * strings.
 */
data class OfferPlanOption(
    val productId: String,
    val name: String,
    val pill: String?,
    val total: String,
    val monthly: String?,
) {
    /**
     * The total price split into the figure and its unit words:
     * "\$14.99 a year" comes apart as ("\$14.99", "a year"). A total without
     * a known unit is kept whole with an empty unit.
     */
    val amountAndUnit: Pair<String, String>
        get() {
            val stems = listOf(" a year", " a month", " once")
            for (stem in stems) {
                // The first matching stem wins; the figure drops the stem with its space and the
                // unit drops only the space, so "$4.99 a month" yields ("$4.99", "a month").
                if (total.endsWith(stem)) return total.dropLast(stem.length) to stem.drop(1)
            }
            return total to ""
        }
}
