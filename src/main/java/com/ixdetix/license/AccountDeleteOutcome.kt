package com.ixdetix.license

/**
 * What deleting the account came back with.
 */
sealed interface AccountDeleteOutcome {
    // The account is gone. [subscriptionStillActive] tells whether a subscription is still billing.
    data class Deleted(val subscriptionStillActive: Boolean) : AccountDeleteOutcome

    // The server rejected this device's proof; the person has to sign in again.
    data object NeedsSignIn : AccountDeleteOutcome

    // The server declined, with its own words.
    data class Refused(val message: String) : AccountDeleteOutcome

    // No connection.
    data object Offline : AccountDeleteOutcome

    // The server answered but did not complete the step.
    data object ServerUnavailable : AccountDeleteOutcome
}
