/*
 * Sends a JSON usage summary to the account service. The summary holds the install id, platform,
 * version, days active and check-ins. A send happens at most daily, and only when the counts
 * changed or a week passed, unless it is forced after sign-in. Both entry points run send under
 * one mutex. A 200 response stores the sent counts and the send time, and due later compares new
 * counts against them. All errors are swallowed.
 */
package com.ixdetix.desktop

import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.domain.UsageCounts
import com.ixdetix.license.AccountTransport
import com.ixdetix.license.HttpAccountTransport
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class UsageReporter(
    private val storage: UsageStorage,
    private val transport: AccountTransport,
    private val installId: () -> String,
    private val appVersion: String,
    private val sessionToken: suspend () -> String?,
    private val now: () -> Instant = { Instant.now() },
    private val platform: String =
        if (DesktopOs.isLinux) "linux" else "windows",
    private val baseUrl: String = ServerUrl.or("https://app.example"),
) {
    // Serializes sends so two callers cannot both pass the due check and post the same counts.
    private val mutex = Mutex()

    suspend fun sendIfDue(counts: UsageCounts) = send(counts, force = false)

    suspend fun sendAfterSignIn(counts: UsageCounts) = send(counts, force = true)

    private suspend fun send(counts: UsageCounts, force: Boolean) {
        try {
            mutex.withLock {
                val token = try { sessionToken() } catch (e: Exception) { null }

                // Forced sends skip the timing rules but require a session token, while scheduled
                // sends may post with a null token.
                if (!force && !due(counts)) return
                if (force && token == null) return

                val body =
                    buildJsonObject {
                        put("installId", JsonPrimitive(installId()))
                        put("platform", JsonPrimitive(platform))
                        put("appVersion", JsonPrimitive(appVersion))
                        put("daysActive", JsonPrimitive(counts.daysActive))
                        put("checkIns", JsonPrimitive(counts.checkIns))
                    }.toString()

                val ok =
                    try {
                        // Only status 200 counts as success; any other status or a thrown
                        // transport error leaves the stored snapshot unchanged, so the next call
                        // tries again.
                        transport.postJson("$baseUrl/api/usage", body, token).status == 200
                    } catch (e: Exception) {
                        false
                    }

                if (ok) {
                    storage.put("checkIns", counts.checkIns.toString())
                    storage.put("daysActive", counts.daysActive.toString())
                    storage.put("sentAt", now().toString())
                }
            }
        } catch (e: Exception) {
            // Usage reporting is best-effort; failures are ignored.
        }
    }

    private fun due(counts: UsageCounts): Boolean {
        // A missing or unparseable timestamp means nothing was recorded as sent, so a report is
        // due.
        val sentAt =
            runCatching { Instant.parse(storage.get("sentAt")) }.getOrNull()
                ?: return true

        val elapsed = Duration.between(sentAt, now())
        if (elapsed < Duration.ofHours(24)) return false

        val countsChanged =
            storage.get("checkIns") != counts.checkIns.toString() ||
                storage.get("daysActive") != counts.daysActive.toString()

        // Counts are compared as strings. For example, a send 3 days ago with unchanged counts
        // gives false, and one 8 days ago gives true.
        return countsChanged || elapsed > Duration.ofDays(7)
    }

    companion object {
        fun forApp(token: suspend () -> String?) =
            UsageReporter(
                storage = PrefsUsageStorage(),
                transport = HttpAccountTransport(),
                installId = { Stats.installId() },
                appVersion = DesktopReports.appVersion.ifBlank { "0" },
                sessionToken = token,
            )
    }
}
