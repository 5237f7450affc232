package com.ixdetix.format

import com.ixdetix.domain.LifeTables
import java.util.Locale

/**
 * Which country the app's life expectancy comes from, for the current region, and the country
 * names shown for it.
 */
object LifeTableChoiceDisplay {

    /** The device's current region as an ISO 3166-1 alpha-2 code, or empty if unknown. */
    fun deviceRegionCode(): String = Locale.getDefault().country

    /**
     * Which country the figures use for a user. The region they chose in Settings if there is one,
     * otherwise the device's.
     */
    fun choiceFor(settingsRegion: String?): LifeTables.Choice =
        LifeTables.choice(settingsRegion ?: deviceRegionCode())

    /**
     * The country name in the phone's own language, falling back to the WHO English name where the
     * localized name is blank or just repeats the code.
     */
    fun countryDisplayName(regionCode: String, whoEnglishName: String): String {
        // A Locale built from the region code alone, named in the phone's language. Where Java has
        // no name for a code, it returns the code itself.
        val name = Locale("", regionCode).getDisplayCountry(Locale.getDefault())
        // This check catches that returned code, so an unlisted region shows the WHO English name
        // instead.
        return if (name.isBlank() || name.equals(regionCode, ignoreCase = true)) whoEnglishName else name
    }

    /** Every table's country by code and display name, sorted by display name, for the picker. */
    fun countriesForPicker(): List<Pair<String, String>> =
        LifeTables.countries
            .map { (code, whoName) -> code to countryDisplayName(code, whoName) }
            .sortedBy { it.second }

    /** The device's region named in the phone's language: “United Kingdom”. Null where unknown. */
    fun deviceRegionDisplayName(): String? {
        val code = deviceRegionCode()
        // The code is its own fallback here, so an unknown region shows as its bare code. A blank
        // code gives null rather than an empty name.
        return if (code.isBlank()) null else countryDisplayName(code, code)
    }

}
