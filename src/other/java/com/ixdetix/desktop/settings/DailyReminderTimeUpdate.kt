/*
 * Exposes AppModel.updateDailyReminderTime as a (String) -> Unit callback that forwards the time
 * string unchanged.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

/**
 * Pushes a new daily-reminder time into the app model.
 */
class DailyReminderTimeUpdate(private val appModel: AppModel) : (String) -> Unit {
    override fun invoke(time: String) {
        appModel.updateDailyReminderTime(time)
    }
}
