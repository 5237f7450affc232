/*
 * Keeps subscription state in memory and mirrors it to a store. At construction the persisted
 * entitlement snapshot sets the premium flag through the grace policy. Later refreshes send the
 * stored refresh token and device details to the transport. A successful exchange keeps the
 * session token in memory, stores any new refresh token, persists a fresh snapshot and sets
 * premium from its access flag, while an Unauthorized failure wipes all of it. Every premium
 * change goes through one setter, so the callback fires only on real transitions.
 */
package com.ixdetix.license

import com.ixdetix.domain.LicensePolicy
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Public client surface for subscription state. The stored refresh token is exchanged through the
 * transport for a short-lived session token, which stays in memory only.
 *
 * Server-side sign-out is fire-and-forget: network failures must not block local credential clearing.
 */
class LicenseManager(
    private val transport: LicenseSessionTransport,
    private val store: LicenseStoring,
    private val deviceLabelProvider: () -> String? = { defaultDeviceLabel() },
    private val onPremiumChanged: (Boolean) -> Unit = {},
    /** Scope that runs the server-side sign-out. */
    private val signOutScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    now: Instant = Instant.now(),
) {
    // Starts false, so the init block's setPremium call fires the callback only when the cached
    // snapshot grants access.
    var isPremium: Boolean = false
        private set

    // Must be declared above the init block, which reads it during construction.
    var cachedEntitlement: CachedEntitlementSnapshot? = store.loadEntitlement()
        private set

    // Kept only in this object and never handed to the store; applySuccess sets it together with
    // sessionExpiresAt.
    private var sessionToken: String? = null
    private var sessionExpiresAt: Instant? = null

    val everSubscribed: Boolean
        get() = cachedEntitlement?.everSubscribed ?: false

    init {
        // Judges the persisted snapshot by its age at the injected now, without calling the
        // transport.
        setPremium(isPremiumHonoringGrace(cachedEntitlement, now))
    }

    val isSignedIn: Boolean
        get() = store.loadRefreshToken() != null

    // Skips repeated values, so two refreshes that both report access notify only once.
    private fun setPremium(value: Boolean) {
        if (isPremium == value) return
        isPremium = value
        onPremiumChanged(value)
    }

    /** Retrieves a valid access token or refreshes automatically. Null indicates absent credentials or a failed refresh. */
    suspend fun currentSessionToken(now: Instant = Instant.now()): String? {
        val token = sessionToken
        val expiresAt = sessionExpiresAt
        // Reuses the cached token only while more than 60 seconds remain, so a token expiring 30
        // seconds from now triggers a refresh.
        if (token != null && expiresAt != null && expiresAt > now.plusSeconds(60)) {
            return token
        }
        // With no refresh token there is nothing to exchange, so null comes back without a
        // transport call.
        if (store.loadRefreshToken() == null) return null
        refreshEntitlement(now)
        // Any unexpired token counts here, so if the refresh failed, a token with under 60 seconds
        // left is still returned, while a cleared session yields null.
        val refreshedExpires = sessionExpiresAt ?: return null
        return if (refreshedExpires > now) sessionToken else null
    }

    /**
     * Refreshes the session and persists the latest entitlement payload.
     * Returns the resulting premium state.
     */
    suspend fun refreshEntitlement(now: Instant = Instant.now()): Boolean {
        // Re-judges the cached snapshot first, so an aged snapshot loses premium even when the
        // network call below fails.
        setPremium(isPremiumHonoringGrace(cachedEntitlement, now))
        val refreshToken = store.loadRefreshToken()
        if (refreshToken == null) {
            setPremium(false)
            return false
        }
        // A thrown transport error leaves credentials and cache untouched and returns the premium
        // state just derived from the cache.
        val result = try {
            transport.send(
                LicenseSessionRequest(
                    refreshToken = refreshToken,
                    deviceFingerprint = store.deviceFingerprint(),
                    deviceLabel = deviceLabelProvider(),
                )
            )
        } catch (_: Exception) {
            return isPremium
        }
        // Only Unauthorized clears credentials, and malformed-request or server errors keep the
        // current state; exceptions while applying the result, such as failing store writes, are
        // swallowed too.
        try {
            when (result) {
                is LicenseSessionResult.Success -> applySuccess(result.payload, now)
                is LicenseSessionResult.Failure -> when (result.error) {
                    is LicenseSessionAPIError.Unauthorized -> clearCredentials()
                    is LicenseSessionAPIError.MalformedRequest,
                    is LicenseSessionAPIError.ServerError -> Unit
                }
            }
        } catch (_: Exception) {
        }
        return isPremium
    }

    /** Clears session credentials immediately and performs best-effort server-side sign-out. */
    fun deactivate() {
        // Read before clearCredentials removes it from the store.
        val refreshToken = store.loadRefreshToken()
        clearCredentials()
        if (refreshToken == null) return
        // Launched on signOutScope, so deactivate returns at once; with the default SupervisorJob,
        // one failed sign-out does not cancel later ones.
        signOutScope.launch {
            try {
                transport.signOut(refreshToken)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Seeds authenticated account state from an externally obtained session bundle.
     */
    fun adoptAccountSession(
        sessionToken: String,
        refreshToken: String,
        expiresAt: Instant,
        status: String,
        hasAccess: Boolean,
        plan: String?,
        currentPeriodEnd: Instant? = null,
        now: Instant = Instant.now(),
    ) {
        // Uses the same path as a refresh success, so the snapshot is stamped with now and
        // persisted, and everSubscribed takes the payload default of false.
        applySuccess(
            payload = LicenseSessionSuccessPayload(
                sessionToken = sessionToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
                entitlement = LicenseSessionEntitlementPayload(
                    status = status,
                    hasAccess = hasAccess,
                    plan = plan,
                    currentPeriodEnd = currentPeriodEnd,
                ),
            ),
            now = now,
        )
    }

    private fun applySuccess(payload: LicenseSessionSuccessPayload, now: Instant) {
        val token = payload.sessionToken
        // A null or empty token keeps the previous session token and expiry.
        if (!token.isNullOrEmpty()) {
            sessionToken = token
            sessionExpiresAt = payload.expiresAt
        }
        val newRefresh = payload.refreshToken
        if (!newRefresh.isNullOrEmpty()) store.saveRefreshToken(newRefresh)

        val snapshot = CachedEntitlementSnapshot(
            status = payload.entitlement.status,
            hasAccess = payload.entitlement.hasAccess,
            plan = payload.entitlement.plan,
            currentPeriodEnd = payload.entitlement.currentPeriodEnd,
            fetchedAt = now,
            everSubscribed = payload.entitlement.everSubscribed,
        )
        cachedEntitlement = snapshot
        store.saveEntitlement(snapshot)
        // Premium follows the raw access flag here rather than the grace policy.
        setPremium(payload.entitlement.hasAccess)
    }

    private fun clearCredentials() {
        // Clears memory, then the store, then fires the callback with false if premium was true.
        sessionToken = null
        sessionExpiresAt = null
        store.clearRefreshToken()
        store.clearEntitlement()
        cachedEntitlement = null
        setPremium(false)
    }

    companion object {
        /**
         * Applies the access policy to the cached entitlement, based on its access flag and age.
         */
        fun isPremiumHonoringGrace(
            cache: CachedEntitlementSnapshot?,
            now: Instant,
        ): Boolean {
            // No snapshot means no access, whatever the policy says.
            if (cache == null) return false
            return LicensePolicy.grantsAccess(
                hasAccess = cache.hasAccess,
                snapshotAgeSeconds = Duration.between(cache.fetchedAt, now).toMillis() / 1000.0,
            )
        }

        fun defaultDeviceLabel(): String? {
            // Tries COMPUTERNAME, then HOSTNAME, then the resolved local host name; if the lookup
            // throws, the result is null.
            return System.getenv("COMPUTERNAME")
                ?: System.getenv("HOSTNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        }
    }
}
