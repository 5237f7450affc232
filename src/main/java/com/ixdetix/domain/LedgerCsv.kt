/*
 * Builds CSV text from the logged ledger days. generate filters and sorts the entries, then
 * formats each cell through number, instant and field. It adds a times column only when some day
 * has cigarette timings.
 */
package com.ixdetix.domain

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.floor

/**
 * Plain-text CSV export of the logged ledger, with RFC-4180 quoting and a formula-injection guard.
 */
object LedgerCsv {
    const val HEADER = "Date,Cigarettes"
    const val TIMES_HEADER = "Date,Cigarettes,Times"

    fun generate(ledger: SmokingLedger): String {
        val logged = ledger.entries.values.filter { it.isLogged }.sortedBy { it.dayKey.value }
        // Trailing per-cigarette times column only when some day carries timings; days appear in chronological order.
        val timed = logged.any { it.cigaretteEntries.isNotEmpty() }
        val rows =
            logged.map { day ->
                "${field(day.dayKey.value)},${field(number(day.cigarettesSmoked))}" +
                    if (timed) ",${field(day.cigaretteEntries.joinToString(" ") { instant(it.time) })}" else ""
            }
        val header = if (timed) TIMES_HEADER else HEADER
        // The document ends with a trailing newline.
        return (listOf(header) + rows).joinToString("\n") + "\n"
    }

    /** Whole-second UTC instant in ISO-8601 form. */
    fun instant(time: Instant): String = time.truncatedTo(ChronoUnit.SECONDS).toString()

    /** RFC 4180 quoting plus a formula-injection guard; the `'`-prefix is applied before quoting. */
    fun field(value: String): String {
        // Example: "-5" becomes "'-5", while "=A1,B" becomes "'=A1,B" and is then quoted because
        // it contains a comma.
        val guarded = if (value.isNotEmpty() && value[0] in "=+-@\t\r") "'$value" else value
        return if (guarded.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${guarded.replace("\"", "\"\"")}\""
        } else {
            guarded
        }
    }

    /** Whole numbers as integers ("10"); fractional values as at most two decimals ("10.5"). Negatives clamp to zero. */
    fun number(value: Double): String {
        val clamped = maxOf(0.0, value)
        // Whole values return early, so 12.0 gives "12". A negative value is clamped to 0.0 first
        // and gives "0".
        if (clamped == floor(clamped)) return clamped.toLong().toString()
        // Rounds to two decimals, then trims trailing zeros and any bare point. 10.5 gives "10.50"
        // and then "10.5", and 3.999 rounds to "4.00" and trims to "4".
        var s = String.format(Locale.US, "%.2f", clamped)
        while (s.endsWith("0")) s = s.dropLast(1)
        if (s.endsWith(".")) s = s.dropLast(1)
        return s
    }
}
