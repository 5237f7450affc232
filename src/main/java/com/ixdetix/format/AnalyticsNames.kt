/*
 * Holds the fixed vocabularies of names that review and feedback analytics events may use, as
 * plain string constants and sets that callers can check membership against; nothing here enforces
 * them.
 */
package com.ixdetix.format

/**
 * Analytics wire names: the closed sets of actions, sources, fields and
 * stages that review and feedback events may carry.
 */
object AnalyticsNames {

    const val WINDOW_DISMISSED = "window_dismissed"

    /**
     * WINDOW_DISMISSED is reused here, so the constant and the set entry can't drift apart.
     */
    val REVIEW_ACTIONS = setOf(
        "shown", "sent", "failed", "closed_empty", "closed_unsent",
        "thanks_closed", "send_tapped", "star_changed", "field_focus",
        "failed_closed", WINDOW_DISMISSED,
    )

    val REVIEW_SOURCES = setOf("settings", "menubar", "tray", "website")

    val REVIEW_FIELDS = setOf("name", "review", "email")

    val FEEDBACK_ACTIONS = setOf(
        "shown", "sent", "failed", "declined", "thanks_closed",
        // A milestone push became visible on the device.
        "push_delivered",
    )

    val FEEDBACK_STAGES = setOf("day14", "day45", "none")

    val FEEDBACK_SOURCES = setOf("settings", "prompt", "push")
}
