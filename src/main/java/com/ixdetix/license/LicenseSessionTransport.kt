package com.ixdetix.license

import java.time.Instant

/** Exchanges a refresh token for a session; see HttpLicenseSessionTransport. */
interface LicenseSessionTransport {
    suspend fun send(request: LicenseSessionRequest): LicenseSessionResult
    suspend fun signOut(refreshToken: String)
}

data class LicenseSessionRequest(
    val refreshToken: String,
    val deviceFingerprint: String,
    val deviceLabel: String?,
)

sealed class LicenseSessionResult {
    data class Success(val payload: LicenseSessionSuccessPayload) : LicenseSessionResult()
    data class Failure(val error: LicenseSessionAPIError) : LicenseSessionResult()
}

/** A missing session or refresh token keeps the one held before. */
data class LicenseSessionSuccessPayload(
    val sessionToken: String?,
    val refreshToken: String?,
    val expiresAt: Instant,
    val entitlement: LicenseSessionEntitlementPayload,
)
