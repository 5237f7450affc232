/*
 * Holds a user's reminder, deadline, pack-cost, region and currency preferences, with construction
 * routed through the companion invoke so stored values are already normalized. Times that
 * DayKeyService.parseTimeOfDay rejects become defaults, price and pack size are clamped, the
 * region is uppercased and the currency passes through Currency.normalized. resolvedCurrencyCode
 * falls back to Currency.defaultCode for the region when no override is stored.
 */
package com.ixdetix.domain

import kotlin.math.max

/**
 * Private, so UserSettings(...) calls resolve to the companion invoke and receive clamped,
 * normalized arguments.
 */
data class UserSettings private constructor(
    val dailyReminderTime: String,
    val deadlineLocalTime: String,
    val pricePerPack: Double?,
    val cigarettesPerPack: Double,
    val lifeTableRegion: String?,
    val currencyCode: String?,
    val dayStartMode: DayStartMode = DayStartMode.AT_SET_TIME,
) {
    /** Currency to display: explicit override if set, else the default for the region. */
    fun resolvedCurrencyCode(regionCode: String?): String =
        currencyCode ?: Currency.defaultCode(regionCode)

    /**
     * Clamping in invoke: cigarettesPerPack 0.5 becomes 1.0 and pricePerPack -2.0 becomes 0.0,
     * while a null price stays null.
     */
    companion object {
        const val defaultDailyReminderTime = "20:00"
        const val defaultDeadlineLocalTime = "00:00"
        const val defaultCigarettesPerPack = 20.0

        // Invoke-style factory so that `UserSettings(...)` call sites validate and
        // normalize their values before the private constructor runs.
        operator fun invoke(
            dailyReminderTime: String = defaultDailyReminderTime,
            deadlineLocalTime: String = defaultDeadlineLocalTime,
            pricePerPack: Double? = null,
            cigarettesPerPack: Double = defaultCigarettesPerPack,
            lifeTableRegion: String? = null,
            currencyCode: String? = null,
            dayStartMode: DayStartMode = DayStartMode.AT_SET_TIME,
        ): UserSettings = UserSettings(
            dailyReminderTime = validatedTimeOfDay(dailyReminderTime, defaultDailyReminderTime),
            deadlineLocalTime = validatedTimeOfDay(deadlineLocalTime, defaultDeadlineLocalTime),
            pricePerPack = pricePerPack?.let { max(0.0, it) },
            cigarettesPerPack = max(1.0, cigarettesPerPack),
            lifeTableRegion = lifeTableRegion?.uppercase(),
            currencyCode = Currency.normalized(currencyCode),
            dayStartMode = dayStartMode,
        )

        // Keeps the string exactly as given when parseTimeOfDay accepts it, with no reformatting;
        // otherwise substitutes the field's default.
        private fun validatedTimeOfDay(value: String, fallback: String): String =
            if (DayKeyService.parseTimeOfDay(value) != null) value else fallback
    }
}
