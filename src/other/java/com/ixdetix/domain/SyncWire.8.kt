/*
 * Converts day entries between domain form and a compact JSON wire form for sync. Entry holds one
 * day's totals plus optional per-event times, and TimedCigarette pairs carry timed cigarettes.
 * entries() turns these pairs into domain CigaretteEntry values, and wire() builds them back.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SyncWire {

    /** Wire shape of one entry: epoch millis + source rawValue. */
    @Serializable
    data class TimedCigarette(
        val t: Long,
        val s: String
    )

    /**
     * Every field has a default, so any object decodes; for example {} gives zero cigarettes, not
     * logged, and every optional field null.
     */
    @Serializable
    data class Entry(
        val cigarettesSmoked: Double = 0.0,
        val isLogged: Boolean = false,
        val isCheckedIn: Boolean? = null,
        val loggedAt: Long? = null,
        val pouches: Double? = null,
        val vapes: Double? = null,
        val replacements: Map<String, Double>? = null,
        val cravings: Int? = null,
        val triggers: Map<String, Int>? = null,
        val cigaretteTimes: List<TimedCigarette>? = null,
        val pouchTimes: List<TimedCigarette>? = null,
        val vapeTimes: List<TimedCigarette>? = null,
        val cravingTimes: List<Long>? = null
    )

    // Nulls are left out of the output, unknown keys are skipped, defaults are written.
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
        /**
         * With explicitNulls off, cigarettesSmoked and isLogged are always written, even as 0.0
         * and false, while null optional fields are still omitted.
         */
        encodeDefaults = true
    }

    /** Wire entries → domain entries. A missing/null array decodes as empty;
     *  an unknown source falls back to ADDED_BY_USER. */
    private fun entries(wire: List<TimedCigarette>?): List<CigaretteEntry> =
        (wire ?: emptyList()).map {
            CigaretteEntry(instant(it.t), CigaretteSource.fromRawValue(it.s) ?: CigaretteSource.ADDED_BY_USER)
        }

    /** Empty lists become null, so they are left out of the encoded output. */
    private fun wire(entries: List<CigaretteEntry>): List<TimedCigarette>? =
        entries.takeIf { it.isNotEmpty() }?.map { TimedCigarette(millis(it.time), it.source.rawValue) }
}
