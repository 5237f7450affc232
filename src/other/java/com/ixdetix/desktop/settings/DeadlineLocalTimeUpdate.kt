/*
 * Wraps AppModel.updateDeadlineLocalTime as a (String) -> Unit, so it can be passed wherever a
 * time-change callback is expected.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

/**
 * Pushes a newly chosen day-start time into the app model as the deadline's local time.
 */
class DeadlineLocalTimeUpdate(private val appModel: AppModel) : (String) -> Unit {
    override fun invoke(time: String) {
        appModel.updateDeadlineLocalTime(time)
    }
}
