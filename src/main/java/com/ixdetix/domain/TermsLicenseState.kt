/*
 * Lists the three license states sent with an acceptance; TermsAcceptance.body reads each one's
 * raw string.
 */
package com.ixdetix.domain

/**
 * Device-local license state as reported at acceptance time. Raw values are the
 * `licenseState` strings.
 */
enum class TermsLicenseState(val raw: String) {
    FREE("free"),
    TRIAL("trial"),
    PREMIUM("premium"),
}
