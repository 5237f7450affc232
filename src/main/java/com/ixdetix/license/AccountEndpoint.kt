package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl

/**
 * Where the account calls go.
 *
 * Production unless overridden. A developer overrides the base by launching with the environment
 * variable THE_LONG_VIEW_API_BASE, pointed at an explicit local address. Anything else (a remote
 * host, a plain-HTTP LAN address, https) is refused and falls back to production.
 */
object AccountEndpoint {

    // The only addresses the environment override may point at: explicit local ones.
    private val local = Regex("""^http://(localhost|127\.0\.0\.1|10\.0\.2\.2)(:\d{1,5})?/?$""")

    // Test seam: a test sets this to point the client at a local fake server. Null unless set.
    @Volatile var debugBase: String? = null

    // The environment override, vetted. A string that passes is kept minus any trailing slash; one that
    // does not is refused (null), so the caller falls back to production.
    fun localOverride(value: String?): String? {
        val candidate = value?.trim()?.takeIf { local.matches(it) } ?: return null
        return candidate.trimEnd('/')
    }

    /** The account API base, authoritative. */
    val base: String
        get() = localOverride(System.getenv("THE_LONG_VIEW_API_BASE")) ?: debugBase ?: ServerUrl.or("https://account-service.example")
}
