package com.ixdetix.license

/**
 * What happened with a pending purchase once the device had looked at it, before the purchase
 * result message is worded. Display-agnostic: the caller turns each case into its own words.
 */
sealed class ClaimOutcome {

    /**
     * Sign-in claimed the purchase just now.
     *
     * Carries the transition that got the account and the name that sign-in just learned.
     */
    data class Claimed(val signedIn: AccountSignInOutcome.SignedIn, val firstName: String?) : ClaimOutcome()

    /** The purchase is not confirmed yet. */
    object Pending : ClaimOutcome()

    /**
     * Refused because the address that paid is not the one that signed in.
     *
     * Carries both addresses, so the subscriber can line them up before trying again, and the name.
     */
    data class Mismatch(
        val paidEmail: String,
        val signedInEmail: String,
        val firstName: String?,
    ) : ClaimOutcome()

    /** Refused some other way: a definite failure, but one that is not explained. */
    object Refused : ClaimOutcome()

    /** The claim could not be checked: anything short of a usable answer. */
    object Unavailable : ClaimOutcome()
}
