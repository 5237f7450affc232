/*
 * Names each offer-screen button and carries the string id exposed through its id field.
 */
package com.ixdetix.domain

/** The buttons an offer screen can show, with their string ids. */
enum class OfferButtonId(val id: String) {
    SAVE_PINNED("save_pinned"),
    SUBSCRIBE("subscribe"),
    MAYBE_LATER("maybe_later"),
    TURN_ON_ALERTS("turn_on_alerts"),
}
