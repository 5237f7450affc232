/*
 * Holds the analytics event name and builds its two-key property map; version falls back to a
 * fixed default when the caller passes none.
 */
package com.ixdetix.format

/** Shape of the terms-accepted analytics event. `where` is the surface ([SETUP] or
 *  [PURCHASE]); `version` the accepted terms version. */
object TermsAcceptedEvent {
    const val EVENT = "terms_accepted"
    const val SETUP = "setup"
    const val PURCHASE = "purchase"

    fun props(where: String, version: String = "2026-11-12"): Map<String, Any> =
        mapOf("where" to where, "version" to version)
}
