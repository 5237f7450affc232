/*
 * Derives two usage totals from day keys: every key counts as a check-in, and each distinct key
 * counts as an active day.
 */
package com.ixdetix.domain

/** How many action days AND how many times logged. */
data class UsageCounts(
    val checkIns: Int,
    val daysActive: Int,
) {
    /**
     * Example: keys [A, A, B] give checkIns 3 and daysActive 2. The ledger overload keeps only
     * logged entries and passes their keys to the list version.
     */
    companion object {
        /**
         * Counts from raw per-save day keys. `daysActive` is the DISTINCT-day count.
         */
        fun make(entryDays: List<DayKey>): UsageCounts =
            UsageCounts(checkIns = entryDays.size, daysActive = entryDays.toSet().size)

        /**
         * Counts from the ledger: each logged day once, at its ledger day key.
         */
        fun make(ledger: SmokingLedger): UsageCounts =
            make(entryDays = ledger.entries.filter { it.value.isLogged }.map { it.key })
    }
}
