package com.ixdetix.license

/**
 * What asking for an account code came back with: sent, offline, or server unavailable.
 */
sealed interface AccountCodeOutcome {
    // The code is on its way to the address.
    data object Sent : AccountCodeOutcome

    // Nothing answered at all.
    data object Offline : AccountCodeOutcome

    // The server answered but did not send the code.
    data object ServerUnavailable : AccountCodeOutcome
}
