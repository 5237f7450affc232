/*
 * Holds the analytics event name and builds its two-key property map; version falls back to the
 * current terms version when the caller passes none.
 */
package com.ixdetix.format

import com.ixdetix.domain.TermsAcceptance

/** Shape of the terms-accepted analytics event. `where` is the surface ([SETUP] or
 *  [PURCHASE]); `version` the accepted terms version. */
object TermsAcceptedEvent {
    const val EVENT = "terms_accepted"
    const val SETUP = "setup"
    const val PURCHASE = "purchase"

    fun props(where: String, version: String = TermsAcceptance.CURRENT_VERSION): Map<String, Any> =
        mapOf("where" to where, "version" to version)
}
