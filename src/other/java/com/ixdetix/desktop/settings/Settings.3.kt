/*
 * Four private composable cards for a settings screen. Three of them read current values from
 * appModel.settings and write changes back through appModel.updateSettings: daily reminders, pack
 * price and size, and a small-window toggle. The reminders card stores each reminder as a nullable
 * minute of the day, where null means the reminder is off. The money card keeps its own text state
 * and saves only input that parses. The app-lock notice reads and clears its message through
 * AppLockSettings instead of the model.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.lock.AppLockDisarmReason
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n

@Composable
private fun RemindersSection(appModel: AppModel) {
    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(L10n.string(R.string.settings_reminders_header), style = MaterialTheme.typography.titleMedium)
            Text(
                L10n.string(R.string.settings_reminders_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Both values are nullable minutes since midnight. Null means the reminder is off, and
            // each value decides whether its checkbox is ticked and whether its time selector is
            // shown.
            val morning = appModel.settings.morningReminderMinuteOfDay
            val evening = appModel.settings.eveningSummaryMinuteOfDay

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                CheckboxRow(
                    checked = morning != null,
                    text = L10n.string(R.string.settings_reminders_daily_morning),
                    onCheckedChange = { value ->
                        appModel.updateSettings {
                            // Ticking the box sets a default of 9 * 60 = 540 minutes, which is
                            // 09:00. The value is converted to Short to match the field. Unticking
                            // stores null, so on the next composition the selector below
                            // disappears.
                            morningReminderMinuteOfDay = if (value) (9 * 60).toShort() else null
                        }
                    },
                )
                // The time picker appears only for an enabled reminder, so MinuteSelector always
                // receives a non-null minute.
                if (morning != null) {
                    MinuteSelector(
                        L10n.string(R.string.settings_reminders_morning_time),
                        morning,
                    ) { minute ->
                        appModel.updateSettings { morningReminderMinuteOfDay = minute }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                CheckboxRow(
                    checked = evening != null,
                    text = L10n.string(R.string.settings_reminders_daily_evening),
                    onCheckedChange = { value ->
                        appModel.updateSettings {
                            // The evening default is 21 * 60 = 1260 minutes, which is 21:00.
                            eveningSummaryMinuteOfDay = if (value) (21 * 60).toShort() else null
                        }
                    },
                )
                if (evening != null) {
                    MinuteSelector(
                        L10n.string(R.string.settings_reminders_evening_time),
                        evening,
                    ) { minute ->
                        appModel.updateSettings { eveningSummaryMinuteOfDay = minute }
                    }
                }
            }

            // The caveat is shown only while at least one of the two reminders is on.
            if (morning != null || evening != null) {
                Text(
                    L10n.string(R.string.settings_reminders_caveat),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                L10n.string(R.string.settings_reminders_desktop_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun MoneySection(appModel: AppModel) {
    // remember has no keys, so the text is seeded from settings only on first composition. It then
    // follows the user's typing, not later changes to settings. With no stored price the field
    // starts empty.
    var priceText by remember {
        mutableStateOf(appModel.settings.pricePerPack?.let { Format.priceForEditing(it) }.orEmpty())
    }
    var packText by remember {
        // The stored Short count is formatted for display. The pack field below reads it back only
        // through toIntOrNull.
        mutableStateOf(L10n.count(appModel.settings.cigarettesPerPack.toInt()))
    }

    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(L10n.string(R.string.settings_money_header), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = priceText,
                onValueChange = { value ->
                    priceText = value
                    if (value.isBlank()) {
                        // A blank field clears the stored price. Text that does not parse stays
                        // visible in the field but is not saved, so settings keep the last valid
                        // price.
                        appModel.updateSettings { pricePerPack = null }
                    } else if (Format.parsePrice(value) != null) {
                        appModel.updateSettings { pricePerPack = Format.parsePrice(value) }
                    }
                },
                label = { Text(L10n.string(R.string.settings_money_price_per_pack)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The field text always follows each keystroke. A count is saved only if it is an
            // integer in 1..32767, so it fits a Short without wrapping. For example, "0", "40000"
            // or "abc" stay on screen but leave cigarettesPerPack unchanged.
            OutlinedTextField(
                value = packText,
                onValueChange = { value ->
                    packText = value
                    value.toIntOrNull()?.takeIf { it in 1..Short.MAX_VALUE.toInt() }?.let { count ->
                        appModel.updateSettings { cigarettesPerPack = count.toShort() }
                    }
                },
                label = { Text(L10n.string(R.string.settings_money_cigarettes_per_pack)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun SmallWindowSection(appModel: AppModel) {
    // The capabilities flag decides whether the toggle can be used at all.
    val allowed = appModel.capabilities.allowsWidgets

    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(L10n.string(R.string.settings_small_window_header), style = MaterialTheme.typography.titleMedium)
            Text(
                text = L10n.string(R.string.settings_small_window_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // When widgets are not allowed, the box shows unticked and is disabled even if
            // smallWindowEnabled is stored as true. The stored setting itself is left unchanged.
            CheckboxRow(
                checked = appModel.settings.smallWindowEnabled && allowed,
                enabled = allowed,
                text = L10n.string(R.string.settings_small_window_toggle),
                onCheckedChange = { value ->
                    appModel.updateSettings { smallWindowEnabled = value }
                },
            )
            // The explanation for the disabled toggle is shown only in the disallowed case.
            if (!allowed) {
                Text(
                    text = L10n.string(R.string.settings_small_window_unavailable),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows a card with the stored app-lock disarm message and a dismiss button. The message comes
 * from AppLockSettings, not from appModel.
 */
@Composable
private fun AppLockDisarmedNotice() {
    // Nothing is shown unless a disarm reason is stored and it maps to a message.
    val message = AppLockSettings.getDisarmedNotice()?.let { AppLockDisarmReason.messageFor(it) } ?: return
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Dismissing clears the stored notice, so a later read of getDisarmedNotice has
            // nothing to show.
            TextButton(onClick = { AppLockSettings.clearDisarmedNotice() }) {
                Text(L10n.string(R.string.settings_app_lock_notice_dismiss))
            }
        }
    }
}
