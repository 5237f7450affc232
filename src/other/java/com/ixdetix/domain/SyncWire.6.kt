/*
 * Converts day logs to and from a serializable wire form in which instants become epoch
 * milliseconds and enum-like keys become raw strings. Entry(log) builds the wire shape from a
 * DailyLog, and Entry.log(day) rebuilds one, with the day supplied by the caller because the wire
 * shape does not carry it. Both directions share the millis and instant helpers and the
 * TimedCigarette list converters.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlinx.serialization.Serializable

object SyncWire {
    /**
     * toEpochMilli drops anything finer than a millisecond, so an entry at 12.0009 s comes back at
     * 12.000 s after a round trip.
     */
    internal fun millis(instant: Instant) = instant.toEpochMilli()
    internal fun instant(millis: Long) = Instant.ofEpochMilli(millis)

    /** One timestamped entry, with the raw value of its source. */
    @Serializable
    class TimedCigarette(
        val time: Long,
        val source: String,
    ) {
        // Lets a CigaretteEntry map straight to its wire form, as wire does through a constructor
        // reference.
        constructor(entry: CigaretteEntry) : this(millis(entry.time), entry.source.rawValue)
    }

    private fun wire(entries: List<CigaretteEntry>) = entries.map(::TimedCigarette)
    /**
     * A null list reads back as no entries.
     */
    private fun entries(wire: List<TimedCigarette>?) =
        wire.orEmpty().map { CigaretteEntry(instant(it.time), SmokeSource.fromRawValue(it.source)) }

    /** The wire shape of [DailyLog]; the day is not stored and is supplied to [log]. */
    @Serializable
    data class Entry(
        val cigarettesSmoked: Double,
        val isLogged: Boolean,
        val isCheckedIn: Boolean?,
        val loggedAt: Long?,
        val pouches: Double?,
        val vapes: Double?,
        val replacements: Map<String, Double>?,
        val cravings: Int?,
        val triggers: Map<String, Int>?,
        // Per-entry timestamps.
        val cigaretteTimes: List<TimedCigarette>?,
        val pouchTimes: List<TimedCigarette>?,
        val vapeTimes: List<TimedCigarette>?,
        val cravingTimes: List<Long>?,
    ) {
        /**
         * Empty maps and lists, and a beaten count of zero, are written as null. log turns those
         * nulls back into zero or empty collections, so a round trip keeps the same values.
         */
        constructor(log: DailyLog) : this(
            cigarettesSmoked = log.cigarettesSmoked,
            isLogged = log.isLogged,
            isCheckedIn = log.isCheckedIn,
            loggedAt = log.loggedAt?.let { SyncWire.millis(it) },
            pouches = log.pouches,
            vapes = log.vapes,
            replacements = log.replacements.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cravings = log.cravings.beaten.takeIf { it > 0 },
            triggers = log.cravings.triggers.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cigaretteTimes = log.cigaretteEntries.takeIf { it.isNotEmpty() }
                ?.map { TimedCigarette(SyncWire.millis(it.time), it.source.rawValue) },
            pouchTimes = wire(log.pouchEntries),
            vapeTimes = wire(log.vapeEntries),
            cravingTimes = log.cravings.times.takeIf { it.isNotEmpty() }?.map(SyncWire::millis),
        )

        /**
         * Replacement and trigger keys that fromRawValue does not recognise are dropped instead of
         * failing the whole log.
         */
        fun log(day: DayKey): DailyLog = DailyLog(
            day = day,
            cigarettesSmoked = cigarettesSmoked,
            isLogged = isLogged,
            isCheckedIn = isCheckedIn,
            loggedAt = loggedAt?.let(::instant),
            pouches = pouches,
            vapes = vapes,
            replacements = replacements.orEmpty()
                .mapNotNull { (key, value) -> NicotineReplacement.fromRawValue(key)?.let { it to value } }
                .toMap(),
            cravings = CravingDay(
                beaten = cravings ?: 0,
                triggers = triggers.orEmpty()
                    .mapNotNull { (key, value) -> CravingTrigger.fromRawValue(key)?.let { it to value } }
                    .toMap(),
                times = (cravingTimes ?: emptyList()).map(SyncWire::instant),
            ),
            cigaretteEntries = entries(cigaretteTimes),
            pouchEntries = entries(pouchTimes),
            vapeEntries = entries(vapeTimes),
        )
    }

}
