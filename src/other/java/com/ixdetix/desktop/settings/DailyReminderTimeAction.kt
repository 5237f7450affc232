package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

/**
 * Persists a reminder time through the settings model.
 */
internal fun dailyReminderTimeAction(appModel: AppModel): (String) -> Unit = { time ->
    appModel.updateDailyReminderTime(time)
}
