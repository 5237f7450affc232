/*
 * Maps stored raw strings back to day-start modes and reads null or unknown values as AT_SET_TIME.
 */
package com.ixdetix.domain

enum class DayStartMode(val rawValue: String) {
    AT_SET_TIME("atSetTime"),
    ON_CHECK_IN("onCheckIn");

    companion object {
        fun fromRawValue(value: String?): DayStartMode =
            entries.firstOrNull { it.rawValue == value } ?: AT_SET_TIME
    }
}
