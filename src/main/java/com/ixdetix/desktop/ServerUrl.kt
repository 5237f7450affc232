package com.ixdetix.desktop

import java.net.URI
import java.util.Locale

/**
 * The desktop app's server base URL: [PRODUCTION] by default, with a dev-only override via the
 * [PROPERTY] system property.
 *
 * The override only ever reaches loopback: anything else, or a non-http scheme, silently falls
 * back to production.
 */
internal object ServerUrl {

    /** The live server base URL (no trailing slash). */
    const val PRODUCTION = "https://app.example"

    /** The JVM system property that overrides [current] in development. */
    const val PROPERTY = "thelongview.serverUrl"

    /** The resolved base URL for this process: [PRODUCTION] unless the dev override is valid. */
    val current: String by lazy { resolve(System.getProperty(PROPERTY)) }

    /**
     * Resolves [candidate] (a dev override from the JVM property, or null): returns its origin when
     * it is an `http` URL to a loopback host (`localhost` / `127.0.0.1` / `[::1]` / `::1`),
     * otherwise [PRODUCTION]. https is also rejected here. A blank or unparseable string, or one
     * with a path other than `/`, therefore yields production.
     */
    internal fun resolve(candidate: String?): String {
        // Null and whitespace-only input both become empty and give production.
        val raw = candidate?.trim().orEmpty()
        if (raw.isEmpty()) return PRODUCTION
        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            return PRODUCTION
        }
        // The override is plain http to loopback only.
        if (!uri.scheme.equals("http", ignoreCase = true)) return PRODUCTION
        // A URI with no parseable server authority has a null host. Lowercasing lets "LocalHost"
        // match.
        val host = uri.host?.lowercase() ?: return PRODUCTION
        if (host !in LOOPBACK) return PRODUCTION
        // Bare origin only: any path other than "/" falls back.
        if (!uri.path.isNullOrEmpty() && uri.path != "/") return PRODUCTION
        return "http://$host" + if (uri.port > 0) ":${uri.port}" else ""
    }

    /**
     * The base a client with its own fixed host talks to: the dev override's origin when one is
     * set and valid, else that client's own [default].
     */
    fun or(default: String): String = current.takeIf { it != PRODUCTION } ?: default

    /** The loopback hosts a dev override may target. */
    private val LOOPBACK = setOf("localhost", "127.0.0.1", "[::1]", "::1")
}
