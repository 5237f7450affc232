/*
 * Names the three routes into the premium offer.
 */
package com.ixdetix.desktop.premium

/**
 * How the premium offer was reached, which decides the phrasing around the
 * same purchase.
 */
enum class OfferMode {
    LATER,
    DAY_THREE,
    TAPPED_FEATURE,
}
