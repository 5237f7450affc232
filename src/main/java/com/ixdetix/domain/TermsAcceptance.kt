/*
 * Captures one acceptance of the terms as a data class and flattens it into a string-keyed map for
 * sending. body() starts from the six core fields built by base(). It then appends each optional
 * state only when that state is set, using the state's raw string as the value.
 */
package com.ixdetix.domain

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The data behind one Terms & Privacy acceptance. Pure / Android-free.
 *
 * `platformDetail`, `licenseState` and `accountState` are optional: when `null`, their key is
 * omitted from the body.
 */
data class TermsAcceptance(
    val installId: String,
    val platform: String,
    val appVersion: String,
    val acceptedAt: Instant,
    val language: String,
    val platformDetail: PlatformDetail? = null,
    val licenseState: TermsLicenseState? = null,
    val accountState: TermsAccountState? = null,
    val termsVersion: String = CURRENT_VERSION,
) {
    /**
     * The body fields: the six core fields, then `platformDetail`, `licenseState` and
     * `accountState` when present.
     */
    fun body(): Map<String, String> =
        buildMap {
            // Core fields go first, and buildMap keeps insertion order. acceptedAt loses its
            // fraction of a second here, so 08:05:09.750 UTC is sent as 08:05:09Z.
            putAll(base())
            platformDetail?.let { put("platformDetail", it.raw) }
            licenseState?.let { put("licenseState", it.raw) }
            accountState?.let { put("accountState", it.raw) }
        }

    /** The core fields; `acceptedAt` is rendered at second precision in UTC. */
    private fun base(): Map<String, String> =
        mapOf(
            "installId" to installId,
            "platform" to platform,
            "appVersion" to appVersion,
            "termsVersion" to termsVersion,
            "acceptedAt" to DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(acceptedAt),
            "language" to language,
        )

    /**
     * CURRENT_VERSION is only the default for termsVersion; a caller that passes its own value
     * sends that instead.
     */
    companion object {
        /** The Terms & Privacy version being accepted, sent as `termsVersion`. */
        const val CURRENT_VERSION = "2026-11-12"
    }
}
