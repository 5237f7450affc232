/*
 * Keeps three reassignable function properties in one singleton, so callers always invoke
 * whichever implementation was most recently assigned.
 */
package com.ixdetix.desktop.premium

import com.ixdetix.license.AccountSignInOutcome

/**
 * Process-wide, replaceable hooks for the claimed session.
 *
 * - [adopt]: called with an [AccountSignInOutcome.SignedIn]; does nothing by default.
 * - [fingerprint]: identifies the current session; empty by default.
 * - [bearer]: supplies the access token; `null` by default.
 */
object ClaimedSession {
    var adopt: (AccountSignInOutcome.SignedIn) -> Unit = { }
    var fingerprint: () -> String = { "" }
    /**
     * Being suspending, a replacement may wait or do I/O before returning the token, and callers
     * must invoke it from a coroutine.
     */
    var bearer: suspend () -> String? = { null }
}
