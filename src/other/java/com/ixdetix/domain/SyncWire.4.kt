/*
 * Converts a SmokerProfile to a serializable wire form and back, sending sex as its raw string and
 * mapping extras one by one.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

object SyncWire {

    /** Wire form of [SmokerProfile]. */
    @Serializable
    data class Profile(
        val currentAge: Int = 0,
        val sex: String = Sex.UNSTATED.rawValue,
        val yearsSmoking: Double = 0.0,
        val baselineCigarettesPerDay: Double = 0.0,
        val extras: List<Extra> = emptyList(),
        // Absent means true; only an explicit opt-out is sent.
        val tracksCigarettes: Boolean? = null,
    ) {
        /**
         * True becomes null and false stays false, so only an opt-out carries a value.
         */
        constructor(profile: SmokerProfile) : this(
            currentAge = profile.currentAge,
            sex = profile.sex.rawValue,
            yearsSmoking = profile.yearsSmoking,
            baselineCigarettesPerDay = profile.baselineCigarettesPerDay,
            extras = profile.extras.map { Extra(it) },
            tracksCigarettes = if (profile.tracksCigarettes) null else false,
        )

        /**
         * An unknown sex string falls back to UNSTATED, and extras whose domain() returns null are
         * dropped. A null tracksCigarettes reads as true, so a default Profile decodes to age 0,
         * UNSTATED, no extras, with tracking on.
         */
        fun domain(): SmokerProfile = SmokerProfile(
            currentAge = currentAge,
            sex = Sex.fromRawValue(sex) ?: Sex.UNSTATED,
            yearsSmoking = yearsSmoking,
            baselineCigarettesPerDay = baselineCigarettesPerDay,
            extras = extras.mapNotNull { it.domain() },
            tracksCigarettes = tracksCigarettes ?: true,
        )
    }
}
