package com.ixdetix.license

/**
 * Result of requesting an account-connection email for one licence key.
 * [AddressTaken] is reported when the address belongs to a different account.
 */
sealed interface AccountLinkOutcome {

    /** The link email was sent. */
    data object Sent : AccountLinkOutcome

    /** The account is linked; [email] is the account email to display. */
    data class Linked(val email: String) : AccountLinkOutcome

    /** The server refused the request. */
    data class Refused(val message: String) : AccountLinkOutcome

    /** The email belongs to a different account. */
    data class AddressTaken(val message: String) : AccountLinkOutcome

    /** The account does not hold a subscription. */
    data class NotSubscribed(val message: String) : AccountLinkOutcome

    /**
     * Unlike the other failures, these two carry no message, so any text shown for them must come
     * from the caller.
     */
    data object Offline : AccountLinkOutcome
    data object ServerUnavailable : AccountLinkOutcome
}
