package com.ixdetix.desktop.license

import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.persistence.PropertiesFile
import com.ixdetix.license.CachedEntitlementSnapshot
import com.ixdetix.license.LicenseStoring
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Where the desktop app keeps its licensing state. Two very different
 * things live here, and they are treated differently:
 *
 *  - The refresh token is a sign-in credential. It shares its file with
 *    the [deviceFingerprint].
 *  - The entitlement cache is not secret at all. It is rebuilt from the
 *    server and is safe to delete.
 *
 * Storage is one properties file per concern in the app data directory
 * (see DesktopAppStateStore).
 */
class DesktopLicenseStore(
    baseDirectory: File = DesktopAppStateStore.defaultAppDataDirectory(),
) : LicenseStoring {

    // The credential and the entitlement cache are kept in separate
    // files, so that clearing the cache never touches the refresh token
    // or the device fingerprint.
    private val credentialFile = File(baseDirectory, "license.properties")
    private val entitlementCacheFile = File(baseDirectory, "license-entitlement.properties")

    /**
     * An empty stored token counts as no token, the same as a missing key.
     */
    override fun loadRefreshToken(): String? = PropertiesFile.read(credentialFile, KEY_REFRESH)?.takeIf(String::isNotEmpty)

    override fun saveRefreshToken(token: String) {
        // The fingerprint is written alongside the token because each write replaces the whole
        // file. Dropping it here would lose it.
        PropertiesFile.write(
            file = credentialFile,
            comment = "The Long View sign-in credential. Not user data.",
            values = mapOf(
                KEY_REFRESH to token,
                KEY_FINGERPRINT to deviceFingerprint(),
            ),
        )
    }

    override fun clearRefreshToken() {
        // Keep the fingerprint across sign-out; only the token goes.
        PropertiesFile.write(
            file = credentialFile,
            comment = "The Long View sign-in credential. Not user data.",
            values = mapOf(KEY_FINGERPRINT to deviceFingerprint()),
        )
    }

    /**
     * Stable identifier for this installation. It is minted once on first
     * use and kept; a stored refresh token is preserved when it is written.
     */
    override fun deviceFingerprint(): String {
        // An empty fingerprint counts as missing, so a new one is minted.
        PropertiesFile.read(credentialFile, KEY_FINGERPRINT)?.takeIf(String::isNotEmpty)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        PropertiesFile.write(
            file = credentialFile,
            comment = "The Long View sign-in credential. Not user data.",
            values = buildMap {
                put(KEY_FINGERPRINT, fresh)
                // The existing token is carried over, since this write replaces the whole file.
                // Without it, minting a fingerprint would sign the user out.
                loadRefreshToken()?.let { put(KEY_REFRESH, it) }
            },
        )
        return fresh
    }

    // --- Entitlement cache ------------------------------------------------
    // Not secret. Rebuilt from the server, so deleting this file entirely
    // is safe.

    override fun loadEntitlement(): CachedEntitlementSnapshot? {
        // A missing or unreadable cache file means no snapshot.
        val props = PropertiesFile.readAll(entitlementCacheFile) ?: return null
        // A snapshot needs both "status" and a parseable "fetchedAt", or the whole cache is
        // ignored. Missing flags read as false, and the plan and period end read as null.
        return CachedEntitlementSnapshot(
            status = props.getProperty("status") ?: return null,
            hasAccess = props.getProperty("hasAccess", "false").toBoolean(),
            plan = props.getProperty("plan")?.takeIf { it.isNotEmpty() },
            currentPeriodEnd = parseInstant(props.getProperty("currentPeriodEnd")),
            fetchedAt = parseInstant(props.getProperty("fetchedAt")) ?: return null,
            everSubscribed = props.getProperty("everSubscribed", "false").toBoolean(),
        )
    }

    override fun saveEntitlement(snapshot: CachedEntitlementSnapshot) {
        PropertiesFile.write(
            file = entitlementCacheFile,
            comment = "The Long View, last confirmed entitlement. Rebuilt from the server, safe to delete.",
            values = buildMap {
                put("status", snapshot.status)
                put("hasAccess", snapshot.hasAccess.toString())
                put("everSubscribed", snapshot.everSubscribed.toString())
                put("fetchedAt", snapshot.fetchedAt.toString())
                // Null fields are left out rather than written as text. On load, an absent key
                // reads back as null.
                snapshot.plan?.let { put("plan", it) }
                snapshot.currentPeriodEnd?.let { put("currentPeriodEnd", it.toString()) }
            },
        )
    }

    override fun clearEntitlement() {
        PropertiesFile.delete(entitlementCacheFile)
    }

    private fun parseInstant(raw: String?): Instant? =
        raw?.takeIf(String::isNotEmpty)?.let {
            // Instant.toString writes ISO-8601, which Instant.parse reads back. A malformed value
            // becomes null instead of throwing.
            try { Instant.parse(it) } catch (_: Exception) { null }
        }

    private companion object {
        const val KEY_REFRESH = "refreshToken"
        const val KEY_FINGERPRINT = "deviceFingerprint"
    }
}
