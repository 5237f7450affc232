/*
 * Holds one cigarette time and its source, and puts lists of entries in a repeatable order.
 */
package com.ixdetix.domain

import java.time.Instant

/**
 * One timestamped entry in a day's cigarette list, with where it came from.
 */
data class CigaretteEntry(
    val time: Instant,
    val source: CigaretteSource = CigaretteSource.ADDED_BY_USER,
) {
    /**
     * Ties compare rawValue text, so at equal times addedByUser sorts before checkIn.
     */
    companion object {
        /** Oldest first; source breaks ties between equal times. */
        internal fun ordered(entries: List<CigaretteEntry>): List<CigaretteEntry> =
            entries.sortedWith(
                compareBy<CigaretteEntry> { it.time }.thenBy { it.source.rawValue },
            )
    }
}
