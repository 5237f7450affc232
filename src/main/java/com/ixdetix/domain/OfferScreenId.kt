/*
 * Maps each offer screen to its string id; the id field, not the entry name, carries that value.
 */
package com.ixdetix.domain

/** Ids of the offer screens. */
enum class OfferScreenId(val id: String) {
    OFFER_LAST_PAGE("offer_last_page"),
    OFFER_BREAKDOWN("offer_breakdown"),
    TRIAL_CARD("trial_card"),
    LATER_UPGRADE("later_upgrade"),
    DAY3_ENDING("day3_ending"),
    TAPPED_FEATURE("tapped_feature"),
    FIRST_OFFER("first_offer"),
}
