/*
 * Normalizes profile names and derives possessive, greeting and reminder-wording values from them.
 * Every public derivation calls normalized first, so a whitespace-only name counts as empty
 * everywhere. Truncation counts grapheme clusters from BreakIterator rather than chars, so an
 * emoji or an accented letter is never cut in half.
 */
package com.ixdetix.domain

import java.text.BreakIterator

/**
 * Single source of truth for how a Profile name is normalized, how it is
 * possessive'd, and how greetings / reminder wording are derived from it.
 * Length is counted in grapheme clusters via [java.text.BreakIterator].
 */
object ProfileNameRules {

    /** Profile name length limit, in grapheme clusters. */
    const val MAX_LENGTH = 40

    // Runs of whitespace, Unicode separators and NEL.
    private val WHITESPACE = Regex("[\\s\\p{Z}\\u0085]+")

    /** Collapse whitespace runs + cap length. */
    fun normalized(raw: String): String {
        // Splitting on runs and dropping empty pieces also trims both ends, so " Ann   Lee "
        // becomes "Ann Lee".
        val collapsed = raw.split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")
        val graphemes = graphemes(collapsed)
        if (graphemes.size <= MAX_LENGTH) return collapsed
        // Keeps the first 40 clusters, then trims trailing whitespace so a cut right after a space
        // leaves none at the end.
        return graphemes.take(MAX_LENGTH).joinToString(separator = "").trimEnd()
    }

    /** `"Tracy"` -> `"Tracy's"`; names already ending in an apostrophe or `'s` stay. `null` when empty. */
    fun possessive(raw: String): String? {
        val n = normalized(raw)
        if (n.isEmpty()) return null
        return when {
            // Both the ASCII and the typographic apostrophe count, so "James'" stays unchanged.
            n.endsWith("'") || n.endsWith("’") -> n
            n.endsWith("'s", ignoreCase = true) || n.endsWith("’s", ignoreCase = true) -> n
            else -> n + "'s"
        }
    }

    enum class DayPart(val rawValue: String) {
        MORNING("morning"),
        AFTERNOON("afternoon"),
        EVENING("evening"),
    }

    /**
     * Hours 5 to 11 are morning and 12 to 16 afternoon. Everything else, including 0 to 4 and
     * out-of-range values like 25 or -1, falls to evening.
     */
    fun dayPart(hour: Int): DayPart = when (hour) {
        in 5..11 -> DayPart.MORNING
        in 12..16 -> DayPart.AFTERNOON
        else -> DayPart.EVENING
    }

    data class Greeting(val dayPart: DayPart, val name: String?)

    /** Greeting from the raw name + hour; the name is `null` when empty. */
    fun greeting(name: String, hour: Int): Greeting =
        Greeting(dayPart = dayPart(hour), name = normalized(name).ifEmpty { null })

    /**
     * Reminder wording mode, derived from the personalize setting and the
     * saved name.
     */
    enum class ReminderWording(val rawValue: String) {
        PLAIN("plain"),
        PERSONAL("personal"),
        PERSONAL_NAMED("personalNamed"),
    }

    /**
     * Personalize off gives PLAIN whatever the name. A whitespace-only name with personalize on
     * gives PERSONAL.
     */
    fun reminderWording(personalize: Boolean, name: String): ReminderWording = when {
        !personalize -> ReminderWording.PLAIN
        normalized(name).isEmpty() -> ReminderWording.PERSONAL
        else -> ReminderWording.PERSONAL_NAMED
    }

    private fun graphemes(text: String): List<String> {
        val iterator: BreakIterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        val clusters = mutableListOf<String>()
        // Walks boundary pairs: first gives 0 and each next gives the end of one cluster, until
        // DONE; an empty text yields an empty list.
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            clusters.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return clusters
    }
}
