package com.ixdetix.desktop.update

import java.util.Properties

/**
 * Reads the version this copy of the app was built as from
 * `/thelongview-version.properties`.
 *
 * Returned as an [AppVersion], which parses any dotted numeric version of one
 * to four components, and whose comparison treats missing components as zero.
 */
object InstalledVersion {

    /** The installed version, or null if it cannot be determined. */
    val current: AppVersion? by lazy { read() }

    private fun read(): AppVersion? {
        // The leading slash in RESOURCE makes this a classpath-root lookup, not one relative to
        // this package.
        val resource = InstalledVersion::class.java.getResourceAsStream(RESOURCE) ?: return null
        val raw = resource.use { stream ->
            val properties = Properties().apply { load(stream) }
            // A missing "version" key gives null here, which the elvis turns into a null result.
            properties.getProperty("version")
        } ?: return null
        // AppVersion.parse rejects anything that is not a valid dotted numeric
        // version, so a malformed resource yields null exactly like a missing one.
        return AppVersion.parse(raw)
    }

    private const val RESOURCE = "/thelongview-version.properties"
}
