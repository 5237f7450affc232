package com.ixdetix.domain

/** Sex for the life tables; minutesPerCigarette is the life lost per cigarette smoked. */
enum class Sex(val rawValue: String, val minutesPerCigarette: Double) {
    MALE("male", 17.0),
    FEMALE("female", 22.0),
    UNSTATED("unstated", 20.0);

    companion object {
        fun fromRawValue(rawValue: String): Sex? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
