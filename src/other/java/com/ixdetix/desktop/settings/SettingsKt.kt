package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.CheckInCountdownSettings
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TimeOfDayField
import com.ixdetix.format.i18n.t

// Applies the country picked for the life table and closes the country picker.
private fun settingsScreenCountryPicked(appModel: AppModel, isCountryPickerOpen: MutableState<Boolean>, code: String) {
    appModel.updateLifeTableRegion(code)
    isCountryPickerOpen.value = false
}

@Composable
private fun ColumnScope.RemindersSectionContent(appModel: AppModel) {
    SectionHeader(t("Reminders"))
    Spacer(Modifier.height(12.dp))

    TimeOfDayField(
        t("Daily check-in reminder"),
        t("A gentle nudge to log your day."),
        appModel.settings.dailyReminderTime,
        appModel::updateDailyReminderTime,
    )

    // This value comes from CheckInCountdownSettings, not from appModel.settings, and the switch
    // writes back to that same place.
    val countdownEnabled = CheckInCountdownSettings.isEnabled()
    SwitchRow(
        label = t("Show the countdown"),
        checked = countdownEnabled,
        onCheckedChange = { CheckInCountdownSettings.update(it) },
        modifier = Modifier.padding(top = 20.dp),
        subtitle = t("How long is left until that time, on your screens. The countdown goes away once you have checked in."),
    )

    if (DesktopOs.isWindows()) {
        // Windows only: switching to the plain one-color tray icon needs Premium.
        SwitchRow(
            label = t("Plain tray icon"),
            checked = (appModel.effectiveTrayIconStyle == "plain"),
            onCheckedChange = { on ->
                if (appModel.capabilities.allowsWidgets) {
                    // Turning the switch off chooses "app", so this control only ever stores
                    // "plain" or "app".
                    appModel.chooseTrayIconStyle(if (on) "plain" else "app")
                } else {
                    appModel.requestUpgrade(feature = "tray_icon")
                }
            },
            modifier = Modifier.padding(top = 20.dp),
            subtitle =
                if (appModel.capabilities.allowsWidgets) {
                    t("Shows a one-color mark in the tray instead of the app icon.")
                } else {
                    t("Classic uses the app icon. Premium can switch to a plain one-color icon.")
                },
        )
    }

    Box(Modifier.padding(top = 20.dp)) {
        TimeOfDayField(
            t("New day starts at"),
            t("Only matters if you're up past midnight. Cigarettes logged before this time count toward the day before."),
            appModel.settings.deadlineLocalTime,
            appModel::updateDeadlineLocalTime,
        )
    }

    Box(Modifier.padding(top = 16.dp)) {
        Text(
            t("On Windows, reminders only work while the app is open. Closing the window keeps the app running in the system tray so reminders still arrive. Reminders stop if you quit from the tray or restart Windows."),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
    }
}
