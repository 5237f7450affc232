/*
 * Fixes the What's New event name and the allowed action and source values, and builds event
 * properties only from those values.
 */
package com.ixdetix.format

/**
 * The analytics vocabulary for the What's New flow.
 */
object WhatsNewFlow {
    const val EVENT = "whats_new_flow"

    const val SHOWN = "shown"
    const val CLOSED = "closed"
    const val DONT_SHOW_ON = "dont_show_on"
    const val DONT_SHOW_OFF = "dont_show_off"

    const val AUTO = "auto"
    const val SETTINGS = "settings"

    private val actions = setOf(SHOWN, CLOSED, DONT_SHOW_ON, DONT_SHOW_OFF)
    private val sources = setOf(AUTO, SETTINGS)

    /**
     * The properties for an event, or null when [action] or [source] is not a
     * known value.
     */
    fun props(action: String, source: String, version: String): Map<String, Any>? {
        // An action or source outside these sets, such as "close", gives null rather than a
        // partial map. The version is passed through unchecked.
        if (action !in actions || source !in sources) return null
        return mapOf(
            "action" to action,
            "source" to source,
            "version" to version,
        )
    }

    /**
     * The action for the "don't show" switch: when the page opens after an
     * update, "don't show" is off; otherwise it is on.
     */
    fun switchAction(opensAfterUpdate: Boolean): String =
        if (opensAfterUpdate) DONT_SHOW_OFF else DONT_SHOW_ON
}
