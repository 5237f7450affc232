/*
 * Reduces crash-report values to a limited character set and length: clean is the single filter,
 * and props and trace pass every string through it before returning anything.
 */
package com.ixdetix.format

/**
 * Attached context for a crash report. Every value is cleaned to a safe
 * character set and length before it is attached.
 */
object CrashContext {

    /** Anything outside printable tokens and the separators crash/screen names use. */
    private val UNSAFE = Regex("[^A-Za-z0-9_$.<>+:\\- ]")

    fun clean(text: String?, max: Int = 64): String? {
        if (text == null) return null
        // Each disallowed character becomes one underscore before trimming and truncation, so
        // "Edit/Entry" becomes "Edit_Entry"; an empty or all-space input returns null, not an
        // empty string.
        return UNSAFE.replace(text, "_").trim().take(max).ifEmpty { null }
    }

    /**
     * The crash context fields, cleaned. `since_launch` is seconds, clamped
     * to 30 days; omitted when null.
     */
    fun props(
        build: String?,
        screen: String?,
        osBuild: String?,
        sinceLaunchSeconds: Long?,
        displayLang: String? = null,
        javaVersion: String? = null
    ): Map<String, Any> =
        buildMap {
            clean(build)?.let { put("build", it) }
            clean(screen)?.let { put("screen", it) }
            clean(osBuild)?.let { put("os_build", it) }
            // 2,592,000 is 30 × 86,400 seconds; negatives become 0, and the clamp keeps toInt in
            // range.
            sinceLaunchSeconds?.let { put("since_launch", it.coerceIn(0, 2_592_000).toInt()) }
            clean(displayLang)?.let { put("display_lang", it) }
            clean(javaVersion)?.let { put("java_version", it) }
        }

    /**
     * Top-10 `Class.Method` lines of the error's stack trace, cleaned — file
     * paths are never included.
     */
    fun trace(error: Throwable): String? {
        val frames = ArrayList<String>()
        error.stackTrace.take(10).forEach { f ->
            clean("${f.className.substringAfterLast('.')}.${f.methodName}", 120)
                ?.let { frames.add(it) }
        }
        return frames.joinToString("\n").ifEmpty { null }
    }
}
