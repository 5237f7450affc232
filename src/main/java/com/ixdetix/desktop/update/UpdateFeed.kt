/*
 * Parses a JSON release feed and turns it into an UpdateDecision. A parse failure, an unreadable
 * version, an installer URL that is not https on an approved host, or a malformed hash yields
 * Unusable with a reason. Only a valid release newer than the installed version yields Available.
 * Checks run in this order, so the first failing one names the reason.
 */
package com.ixdetix.desktop.update

import java.net.URI
import kotlinx.serialization.json.Json

/** Reads the release feed and decides whether it offers a usable, newer release. */
object UpdateFeed {

    /**
     * Unknown keys in the feed are skipped rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The hosts an installer may come from, including their subdomains. */
    private val APPROVED_HOSTS = listOf("updates.example", "github.com", "objects.githubusercontent.com")

    fun decide(feedBody: String, installed: AppVersion): UpdateDecision {
        val release = try {
            json.decodeFromString<Release>(feedBody)
        } catch (error: Exception) {
            return UpdateDecision.Unusable("feed did not parse: ${error.message}")
        }
        val offered = AppVersion.parse(release.version)
            ?: return UpdateDecision.Unusable("feed version is not a version: ${release.version}")
        if (!isOurHttpsUrl(release.url)) {
            return UpdateDecision.Unusable("installer url is not on an approved host: ${release.url}")
        }
        if (!isSha256(release.sha256)) {
            return UpdateDecision.Unusable("sha256 is not a sha256")
        }
        // Equal versions count as up to date; only a strictly greater offered version is
        // Available.
        return if (offered.compareTo(installed) > 0) {
            UpdateDecision.Available(release = release, version = offered)
        } else {
            UpdateDecision.UpToDate
        }
    }

    /** True for exactly 64 hex digits, in either case. */
    private fun isSha256(value: String): Boolean = value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    private fun isOurHttpsUrl(url: String): Boolean {
        // A string URI cannot parse, or one without a host, is rejected.
        val parsed = runCatching { URI(url) }.getOrNull() ?: return false
        if (parsed.scheme != "https") return false
        val host = parsed.host?.lowercase() ?: return false
        // Matching is on a dot boundary: "api.github.com" passes, but "notgithub.com" fails
        // because it lacks the leading dot.
        return APPROVED_HOSTS.any { host == it || host.endsWith(".$it") }
    }
}
