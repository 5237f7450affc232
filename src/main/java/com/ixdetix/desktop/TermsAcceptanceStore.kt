/*
 * Records the user's acceptance of the Terms locally and delivers it to the terms service, once
 * anonymously and again when a session token first appears. accept saves a fresh record only when
 * the stored version differs, then calls sendPending. sendPending rebuilds the record from
 * storage, posts it, and sets the sent flags only on HTTP 200. Both methods share one mutex, and
 * storage is the only state: each field is a separate key, so load returns null if a required key
 * is missing.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.domain.PlatformDetail
import com.ixdetix.domain.TermsAcceptance
import com.ixdetix.domain.TermsAccountState
import com.ixdetix.domain.TermsLicenseState
import com.ixdetix.license.AccountTransport
import com.ixdetix.license.HttpAccountTransport
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop side of the Terms & Conditions acceptance record: stores the accepted `termsVersion`
 * locally (persistent key/value [TermsStorage]) and keeps pushing an unsent record to
 * `POST /api/terms/accept` until it lands. A record is keyed by `termsVersion`; a different terms
 * version re-prompts. The bearer token is used when already present but the record is never
 * queued behind sign-in. Transport is injected.
 */
class TermsAcceptanceStore(
    private val storage: TermsStorage,
    private val transport: AccountTransport,
    private val installId: () -> String,
    private val appVersion: String,
    private val language: () -> String,
    private val sessionToken: suspend () -> String?,
    private val now: () -> Instant = { Instant.now() },
    private val platform: String = if (DesktopOs.isLinux) "linux" else "windows",
    private val baseUrl: String = ServerUrl.or("https://terms-service.example"),
    private val platformDetail: () -> PlatformDetail? = { null },
    private val licenseState: () -> TermsLicenseState? = { null },
    private val accountState: () -> TermsAccountState? = { null },
) {
    // Serialises accept and sendPending so that concurrent calls cannot post the same record twice
    // or interleave writes with reads of the sent flags.
    private val mutex = Mutex()

    /** Whether the given terms version has been accepted locally. */
    fun hasRecord(version: String = TermsAcceptance.CURRENT_VERSION): Boolean =
        storage.get(KEY_VERSION) == version

    /** Persist an acceptance of the current terms, then try to send it. */
    suspend fun accept() {
        mutex.withLock {
            // An existing record for this version is kept as is, so a repeat accept keeps the
            // first acceptedAt and any sent flags.
            if (!hasRecord()) {
                // The record starts unsent and anonymous, so the sendPending call below always
                // attempts the first post.
                save(TermsAcceptance(
                    installId = installId(),
                    platform = platform,
                    appVersion = appVersion,
                    acceptedAt = now(),
                    language = language(),
                    platformDetail = platformDetail(),
                    licenseState = licenseState(),
                    accountState = accountState(),
                ), sent = false, withToken = false)
            }
        }
        // Called after the lock is released because kotlinx Mutex is not reentrant, and calling it
        // inside withLock would suspend forever.
        sendPending()
    }

    /**
     * Best-effort push of the stored-but-unsent record. No token: send once as anonymous. Token
     * present now but the earlier attempt was unauthenticated: retry once so the record attaches
     * to the signed-in account. Any other state: wait.
     */
    suspend fun sendPending() {
        mutex.withLock {
            // A missing or partly written record means there is nothing to send.
            val record = load() ?: return
            // A failing token lookup is treated as signed out, so the record is still sent
            // anonymously.
            val token = try { sessionToken() } catch (e: Exception) { null }
            val sent = storage.get(KEY_SENT) == "1"
            val sentWithToken = storage.get(KEY_SENT_WITH_TOKEN) == "1"
            // Skips only if already sent and no upgrade is due. For example, sent=1,
            // sentWithToken=0 and a token present makes the inner test true, so the record posts
            // again; sent=1 with no token returns here.
            if (sent && !(token != null && !sentWithToken)) return
            // Any status other than 200, or an exception, counts as failure and leaves the flags
            // untouched, so the next sendPending call retries.
            val ok = try {
                transport.post("$baseUrl/api/terms/accept", record.body(), token).status == 200
            } catch (e: Exception) {
                false
            }
            if (ok) {
                storage.put(KEY_SENT, "1")
                storage.put(KEY_SENT_WITH_TOKEN, if (token != null) "1" else "0")
            }
        }
    }

    private fun save(record: TermsAcceptance, sent: Boolean, withToken: Boolean) {
        storage.put(KEY_INSTALL_ID, record.installId)
        storage.put(KEY_PLATFORM, record.platform)
        storage.put(KEY_APP_VERSION, record.appVersion)
        storage.put(KEY_ACCEPTED_AT, record.acceptedAt.toString())
        storage.put(KEY_LANGUAGE, record.language)
        // Null optional fields are stored as empty strings; load maps any value that matches no
        // entry's raw back to null.
        storage.put(KEY_PLATFORM_DETAIL, record.platformDetail?.raw ?: "")
        storage.put(KEY_LICENSE_STATE, record.licenseState?.raw ?: "")
        storage.put(KEY_ACCOUNT_STATE, record.accountState?.raw ?: "")
        storage.put(KEY_SENT, if (sent) "1" else "0")
        storage.put(KEY_SENT_WITH_TOKEN, if (withToken) "1" else "0")
        // The version is written last. Because hasRecord and load key off it, a save interrupted
        // earlier leaves no record rather than a half-filled one.
        storage.put(KEY_VERSION, record.termsVersion)
    }

    private fun load(): TermsAcceptance? {
        val version = storage.get(KEY_VERSION) ?: return null
        val installId = storage.get(KEY_INSTALL_ID) ?: return null
        val platform = storage.get(KEY_PLATFORM) ?: return null
        val app = storage.get(KEY_APP_VERSION) ?: return null
        // Instant.parse throws on a null or malformed value, and runCatching turns that into a
        // missing record.
        val acceptedAt = runCatching { Instant.parse(storage.get(KEY_ACCEPTED_AT)) }.getOrNull() ?: return null
        val language = storage.get(KEY_LANGUAGE) ?: return null
        return TermsAcceptance(
            installId = installId, platform = platform, appVersion = app,
            acceptedAt = acceptedAt, language = language,
            platformDetail = PlatformDetail.entries.firstOrNull { it.raw == storage.get(KEY_PLATFORM_DETAIL) },
            licenseState = TermsLicenseState.entries.firstOrNull { it.raw == storage.get(KEY_LICENSE_STATE) },
            accountState = TermsAccountState.entries.firstOrNull { it.raw == storage.get(KEY_ACCOUNT_STATE) },
            termsVersion = version,
        )
    }

    companion object {
        /**
         * The live composition: persistent Preferences storage, the HTTP transport, this
         * install's identity, the bundled app version, and the JVM locale.
         */
        fun forApp(
            licenseState: () -> TermsLicenseState?,
            accountState: () -> TermsAccountState?,
            token: suspend () -> String?,
        ) = TermsAcceptanceStore(
            storage = PrefsTermsStorage(),
            transport = HttpAccountTransport(),
            installId = { Stats.installId() },
            appVersion = DesktopReports.appVersion.ifBlank { "0" },
            language = { Locale.getDefault().language },
            sessionToken = token,
            platformDetail = { Stats.platformDetail() },
            licenseState = licenseState,
            accountState = accountState,
        )

        /**
         * These names are the on-disk keys, so renaming one orphans records already stored under
         * the old name.
         */
        private const val KEY_VERSION = "version"
        private const val KEY_INSTALL_ID = "installId"
        private const val KEY_PLATFORM = "platform"
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_ACCEPTED_AT = "acceptedAt"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_PLATFORM_DETAIL = "platformDetail"
        private const val KEY_LICENSE_STATE = "licenseState"
        private const val KEY_ACCOUNT_STATE = "accountState"
        private const val KEY_SENT = "sent"
        private const val KEY_SENT_WITH_TOKEN = "sentWithToken"
    }
}
