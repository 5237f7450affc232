/*
 * Sealed set of results that a caller can match exhaustively with when; only Loaded carries
 * passkeys and only Refused carries a message.
 */
package com.ixdetix.license

/**
 * What an account passkeys request resolved to.
 */
sealed interface AccountPasskeysOutcome {
    data class Loaded(val passkeys: List<AccountPasskey>) : AccountPasskeysOutcome
    data object NeedsSignIn : AccountPasskeysOutcome
    data class Refused(val message: String) : AccountPasskeysOutcome
    data object ServerUnavailable : AccountPasskeysOutcome
    data object Offline : AccountPasskeysOutcome
}
