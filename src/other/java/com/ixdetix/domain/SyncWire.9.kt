/*
 * Converts the app's domain settings to and from a serializable record that is safe to sync. The
 * secondary constructor builds the record from a UserSettings, and domain() maps it back, copying
 * each field one to one. Only the day-start mode is treated specially, because the domain holds it
 * as an enum.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

/**
 * The portable wire model for synced data.
 */
object SyncWire {

    /**
     * One app's settings.
     *
     * Strings are raw values so that renaming an enum does not invalidate
     * synced data; a null price means "not set". Bindings below map
     * explicitly, field by field, to and from [UserSettings].
     */
    @Serializable
    data class Settings(
        val dailyReminderTime: String = "20:00",
        val deadlineLocalTime: String = "00:00",
        val pricePerPack: Double? = null,
        val cigarettesPerPack: Double = 20.0,
        val lifeTableRegion: String? = null,
        val currencyCode: String? = null,
        val dayStartMode: String? = null
    ) {
        /**
         * Each field is copied straight across except dayStartMode. The default AT_SET_TIME
         * becomes null, and any other mode becomes its rawValue. As a result, a record built from
         * settings in AT_SET_TIME equals one decoded from data that lacks the field, since that
         * field's default is also null.
         */
        constructor(settings: UserSettings) : this(
            dailyReminderTime = settings.dailyReminderTime,
            deadlineLocalTime = settings.deadlineLocalTime,
            pricePerPack = settings.pricePerPack,
            cigarettesPerPack = settings.cigarettesPerPack,
            lifeTableRegion = settings.lifeTableRegion,
            currencyCode = settings.currencyCode,
            // The default mode travels as absent (null), not as its raw string.
            dayStartMode =
                if (settings.dayStartMode == DayStartMode.AT_SET_TIME) null
                else settings.dayStartMode.rawValue
        )

        /** Maps the wire settings back to the domain settings. */
        fun domain(): UserSettings = UserSettings(
            dailyReminderTime = dailyReminderTime,
            deadlineLocalTime = deadlineLocalTime,
            pricePerPack = pricePerPack,
            cigarettesPerPack = cigarettesPerPack,
            lifeTableRegion = lifeTableRegion,
            currencyCode = currencyCode,
            dayStartMode = DayStartMode.fromRawValue(dayStartMode)
        )
    }

}
