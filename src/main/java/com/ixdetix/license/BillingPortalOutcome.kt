/*
 * Models each result of opening the billing portal as one sealed case, so a `when` expression over
 * it must cover every case.
 */
package com.ixdetix.license

/** Résultat de l'ouverture du portail de facturation. */
sealed interface BillingPortalOutcome {
    /**
     * Only this case carries a portal address to show.
     */
    data class Opened(val url: String) : BillingPortalOutcome
    data object NoBillingAccount : BillingPortalOutcome
    data object NeedsSignIn : BillingPortalOutcome
    data object Offline : BillingPortalOutcome
    data object ServerUnavailable : BillingPortalOutcome
}
