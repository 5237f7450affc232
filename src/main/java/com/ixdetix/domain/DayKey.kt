package com.ixdetix.domain

import java.time.DateTimeException
import java.time.LocalDate

/** A calendar day as its ISO "yyyy-MM-dd" text; keys compare in calendar order. */
class DayKey private constructor(val value: String) : Comparable<DayKey> {
    data class Components(val year: Int, val month: Int, val day: Int)

    fun addingDays(days: Int): DayKey = DayKeyService.addingDays(days, this)

    override fun compareTo(other: DayKey): Int = value.compareTo(other.value)
    override fun equals(other: Any?): Boolean = other is DayKey && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value

    companion object {
        private val pattern = Regex("""(\d{4})-(\d{2})-(\d{2})""")

        /** Null unless value is a real date written as yyyy-MM-dd. */
        operator fun invoke(value: String): DayKey? = parse(value)?.let { DayKey(value) }

        /** For text the caller built itself from a date. */
        fun trusted(value: String): DayKey = DayKey(value)

        fun parse(value: String): Components? {
            val (y, m, d) = pattern.matchEntire(value)?.destructured ?: return null
            return try {
                LocalDate.of(y.toInt(), m.toInt(), d.toInt())
                Components(y.toInt(), m.toInt(), d.toInt())
            } catch (_: DateTimeException) {
                null
            }
        }
    }
}
