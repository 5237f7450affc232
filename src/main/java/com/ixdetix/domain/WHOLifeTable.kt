package com.ixdetix.domain

/**
 * A region-specific life table: remaining-years values per age group for
 * male, female, and unstated sex, for one region (see [whoLifeTableRaw]).
 */
class WHOLifeTable private constructor(
    val regionCode: String,
    val countryName: String,
    private val male: DoubleArray,
    private val female: DoubleArray,
    private val both: DoubleArray,
) : LifeTable {

    override fun remainingYears(age: Int, sex: Sex): Double {
        val rates = when (sex) {
            Sex.MALE -> male
            Sex.FEMALE -> female
            Sex.UNSTATED -> both
        }
        // Negative ages count as 0, and ages over 119 count as 119.
        val clamped = age.coerceIn(0, 119)
        // From age 85 on, scale the region's age-85 value by the US
        // life table's ratio between the actual age and age 85.
        if (clamped >= 85) {
            val us = USLifeTable()
            val tailUs = us.remainingYears(clamped, sex)
            val anchorUs = us.remainingYears(85, sex)
            // The last group value is age 85. At exactly 85 the US ratio is 1, so the region's own
            // value comes back unchanged.
            return tailUs * rates[GROUP_AGES.size - 1] / anchorUs
        }
        // Here clamped < 85, so i is at most 17 and i + 1 is a valid index.
        val i = GROUP_AGES.indexOfLast { it <= clamped }
        val a0 = GROUP_AGES[i]
        val a1 = GROUP_AGES[i + 1]
        // Example: age 7 lies in the 5..10 group, so frac = 2/5 = 0.4.
        val frac = (clamped - a0).toDouble() / (a1 - a0)
        return rates[i] + (rates[i + 1] - rates[i]) * frac
    }

    companion object {
        /** The 19 age-group start ages used by the source data — one
         *  `rates[i]` value per age, with an implicit upper bound at
         *  the next start age. */
        val GROUP_AGES: List<Int> = listOf(
            0, 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85,
        )

        fun forRegion(regionCode: String): WHOLifeTable? {
            val code = regionCode.uppercase()
            val raw = whoLifeTableRaw[code] ?: return null
            // Each entry is "name|male|female|both". Fewer than four parts makes this
            // destructuring throw.
            val (countryName, m, f, b) = raw.split("|")
            return WHOLifeTable(code, countryName, parseRates(m), parseRates(f), parseRates(b))
        }

        /** The region codes that have table data. */
        internal val regionCodes: Set<String> get() = whoLifeTableRaw.keys

        private fun parseRates(s: String): DoubleArray =
            s.split(",").map { it.toDouble() }.toDoubleArray()
    }
}
