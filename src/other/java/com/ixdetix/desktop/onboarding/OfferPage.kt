package com.ixdetix.desktop.onboarding

/**
 * The pages of the offer flow, in order.
 */
private enum class OfferPage { LAST_PAGE, BREAKDOWN, TRIAL_CARD }
