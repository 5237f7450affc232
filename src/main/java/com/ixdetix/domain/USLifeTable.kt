package com.ixdetix.domain

import kotlin.ranges.coerceIn

/**
 * A [LifeTable] backed by [usLifeTableRemainingYears], one row per single year of age
 * ([0, usLifeTableRemainingYears.size - 1]).
 *
 * Ages are clamped to the table's range: anything under 0 uses the newborn row, anything past the
 * last row uses the oldest.
 */
class USLifeTable : LifeTable {
    override fun remainingYears(age: Int, sex: Sex): Double {
        // Out-of-range ages clamp rather than throw. Age -3 reads row 0, and any age past the last
        // index reads the oldest row.
        val row = usLifeTableRemainingYears[
            age.coerceIn(0, usLifeTableRemainingYears.lastIndex),
        ]
        return when (sex) {
            Sex.MALE -> row.male
            Sex.FEMALE -> row.female
            Sex.UNSTATED -> row.unstated
        }
    }
}
