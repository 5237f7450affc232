/*
 * Flattens a purchase-terms confirmation into a string map for the server, with enums sent as
 * their raw strings and the plan sent only when it has text.
 */
package com.ixdetix.domain

/**
 * Server wire shape confirming each new subscription terms surface.
 */
data class PurchaseTermsRecord(
    val installId: String,
    val platformDetail: PlatformDetail,
    val kind: PurchaseTermsKind,
    val store: PurchaseStore,
    val eventId: String,
    val plan: String? = null,
    val termsVersion: String = TermsAcceptance.CURRENT_VERSION,
) {
    fun body(): Map<String, String> =
        buildMap {
            put("installId", installId)
            put("platformDetail", platformDetail.raw)
            put("kind", kind.raw)
            put("store", store.raw)
            put("eventId", eventId)
            put("termsVersion", termsVersion)
            // Null and empty plans both leave the key out, so the server never receives a blank
            // plan.
            if (!plan.isNullOrEmpty()) {
                put("plan", plan)
            }
        }
}
