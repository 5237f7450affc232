package com.ixdetix.license

/** Where the refresh token, the device fingerprint and the last entitlement are kept. */
interface LicenseStoring {
    fun loadRefreshToken(): String?
    fun saveRefreshToken(token: String)
    fun clearRefreshToken()
    fun deviceFingerprint(): String
    fun loadEntitlement(): CachedEntitlementSnapshot?
    fun saveEntitlement(snapshot: CachedEntitlementSnapshot)
    fun clearEntitlement()
}
