package com.ixdetix.domain

/**
 * Source of remaining-life figures, keyed by whole-year age and sex.
 */
interface LifeTable {
    /** Expected remaining life, in years, at an exact age. */
    fun remainingYears(age: Int, sex: Sex): Double
}
