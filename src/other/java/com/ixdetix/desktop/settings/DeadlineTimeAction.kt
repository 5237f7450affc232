package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

/**
 * Persists a deadline time through the settings model.
 */
internal fun deadlineTimeAction(appModel: AppModel): (String) -> Unit = { time ->
    appModel.updateDeadlineLocalTime(time)
}
