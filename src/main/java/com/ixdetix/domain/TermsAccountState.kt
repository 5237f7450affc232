/*
 * Lists the two sign-in states, each carrying its wire string in raw.
 */
package com.ixdetix.domain

/**
 * Sign-in state at acceptance time. Raw values are the `accountState` strings.
 */
enum class TermsAccountState(val raw: String) {
    SIGNED_OUT("signed_out"),
    SIGNED_IN("signed_in"),
}
