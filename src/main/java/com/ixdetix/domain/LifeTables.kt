package com.ixdetix.domain

import java.util.Locale

/** Region resolution for life-table data. */
object LifeTables {
    data class Choice(
        val table: LifeTable,
        val regionCode: String,
        val countryName: String,
        val isFallback: Boolean,
    )

    const val UNITED_STATES_NAME: String = "United States of America"

    /**
     * Resolve a region code to its WHO life table. US always uses the
     * dedicated US table. Any unavailable or unmapped identifier falls
     * back to the US result and reports that fallback.
     */
    fun choice(regionCode: String?): Choice {
        // A null code becomes empty. Locale.ROOT keeps uppercasing independent of the device
        // locale.
        val code = (regionCode ?: "").uppercase(Locale.ROOT)
        // US skips the WHO lookup, so the dedicated US table is always used.
        if (code != "US") {
            WHOLifeTable.forRegion(code)?.let { table ->
                return Choice(
                    table = table,
                    regionCode = code,
                    countryName = table.countryName,
                    isFallback = false,
                )
            }
        }

        // isFallback is false only when US was requested. An unknown, empty or null code reports
        // true.
        return Choice(
            table = USLifeTable(),
            regionCode = "US",
            countryName = UNITED_STATES_NAME,
            isFallback = code != "US",
        )
    }

    /** Region codes paired with their country names, ordered by name. */
    val countries: List<Pair<String, String>>
        get() = WHOLifeTable.regionCodes
            .map { code ->
                val name = if (code == "US") UNITED_STATES_NAME
                else WHOLifeTable.forRegion(code)!!.countryName
                // Throws if a listed non-US code has no table.
                code to name
            }
            .sortedBy { (_, name) -> name }
}
