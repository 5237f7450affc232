/*
 * Formats a minute count as a short translated countdown string.
 */
package com.ixdetix.desktop.today

import com.ixdetix.format.i18n.t

fun countdownShort(minutes: Double): String {
    // Negative values clamp to zero and fractions truncate, so 125.9 becomes 2h 5m.
    val total = minutes.coerceAtLeast(0.0).toInt()
    val hours = total / 60
    val mins = total % 60
    return if (hours > 0) t("%1\$dh %2\$dm", hours, mins) else t("%1\$dm", mins)
}
