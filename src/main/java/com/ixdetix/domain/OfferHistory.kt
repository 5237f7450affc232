/*
 * Derives what an offer screen presents from two flags: the list of plans on offer and the yearly
 * discount. Both are recomputed from the flags on every read, so a copy with a changed flag
 * changes them at once.
 */
package com.ixdetix.domain

/**
 * What the user has already seen or used — swaps a one-time offer for the standard
 * one and decides which plans are still on offer.
 */
data class OfferHistory(
    /** Whether the one-time best offer has already been shown. */
    val bestOfferShown: Boolean = false,
    /** Once used, the card trial is no longer offered. */
    val cardTrialUsed: Boolean = false,
) {
    /** Plans on offer; the card trial follows buy-it-now and is hidden once used. */
    val plans: List<Plan>
        get() = buildList {
            // Order is fixed: yearly buy-now first, lifetime and monthly last.
            add(Plan.YEARLY_BUY_NOW)
            if (!cardTrialUsed) add(Plan.YEARLY_CARD_TRIAL)
            add(Plan.LIFETIME)
            add(Plan.MONTHLY)
        }

    enum class Plan { YEARLY_BUY_NOW, YEARLY_CARD_TRIAL, LIFETIME, MONTHLY }

    /** The best offer is shown until it has been seen once. */
    val showsBestOffer: Boolean get() = !bestOfferShown

    /**
     * 25 percent while the best offer still shows, 20 percent once it has been seen.
     */
    val yearlyPercentOff: Int get() = if (showsBestOffer) 25 else 20
}
