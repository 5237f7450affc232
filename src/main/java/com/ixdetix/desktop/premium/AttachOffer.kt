package com.ixdetix.desktop.premium

/**
 * An offer to attach a paid record to the current account.
 *
 * The two emails are kept separately: the one the payment was made with and the one
 * currently signed in.
 */
internal data class AttachOffer(
    val paidEmail: String,
    val signedInEmail: String,
)
