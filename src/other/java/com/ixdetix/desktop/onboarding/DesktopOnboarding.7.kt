/*
 * Builds Compose sections of the desktop onboarding flow. Each section reads its starting values
 * from an OnboardingDraft and reports user changes back through draft.track, keyed by an
 * OnboardingField. The check-ins card copies draft fields into remembered local state, so its
 * toggles and pickers redraw at once. The app-lock card instead reads draft properties directly
 * when it composes. Windows Hello availability decides whether the passkey can be chosen and which
 * explanation is shown.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.WindowsHello

/**
 * A fixed card with no inputs or callbacks: a checked heading followed by smaller secondary text.
 */
@Composable
private fun UnreadableDataNotice() = Card {
    CheckedLine("Encrypted data exists")
    Text(
        "An encrypted data bundle is present, so the Keychain master key could not be created without risking an unrecoverable overwrite. Locked fallback tools are available for this device's stored culinary values; creating a new data bundle is disabled.",
        color = Theme.textSecondary,
        fontSize = 12.sp,
    )
}

/**
 * The Continue button is always enabled, so no check of the check-in choices happens before
 * onContinue runs.
 */
@Composable
private fun CheckInsStep(
    draft: OnboardingDraft,
    onContinue: () -> Unit,
) = OnboardingScaffold(
    footer = { PrimaryButton(label = "Continue", enabled = true, onClick = onContinue) },
) {
    CheckInsFields(draft)
}

@Composable
private fun ColumnScope.CheckInsFields(draft: OnboardingDraft) = Card {
    Section("REFLECTION SCHEDULES")
    // remember takes the draft value only on first composition. After that, this local variable
    // drives the toggle, and later draft changes made elsewhere do not reach it.
    var daily by remember { mutableStateOf(draft.dailySelected) }
    // The draft holds the time in encoded form. It is decoded here and written back below as the
    // picked value's toString.
    var dailyTime by remember { mutableStateOf(decodeLocalTime(draft.dailyTimeEncoded)) }
    SelectionToggle("Recommended: daily unseen queue", daily) {
        daily = it
        draft.track(OnboardingField.DAILY_SELECTED) { it }
    }
    if (daily) Text("Daily queues up to ten things you haven't reflected on yet, oldest first. Reminders are scheduled without lock-screen privacy, no retry pile, and ignoring one never creates a penalty.", color = Theme.textSecondary, fontSize = 11.sp)
    // The picker stays on screen when the daily toggle is off. It receives the toggle state, just
    // as the monthly picker receives enabled = monthly.
    LocalTimePicker("Daily", dailyTime, daily) {
        dailyTime = it
        draft.track(OnboardingField.DAILY_TIME_ENCODED) { it.toString() }
    }

    // Same pattern as the daily pair: local state seeded once from the draft, with each change
    // mirrored into the draft as well.
    var monthly by remember { mutableStateOf(draft.monthlySelected) }
    var monthlyTime by remember { mutableStateOf(decodeMonthlyReminderTime(draft.monthlyTimeEncoded)) }
    Hairline()
    SelectionToggle("Monthly unseen queue", monthly) {
        monthly = it
        draft.track(OnboardingField.MONTHLY_SELECTED) { it }
    }
    if (monthly) Text("The monthly reminder opens the same progressive queue; no prior month status is shown.", color = Theme.textSecondary, fontSize = 11.sp)
    MonthlyReminderTimePicker(monthlyTime, enabled = monthly) {
        monthlyTime = it
        draft.track(OnboardingField.MONTHLY_TIME_ENCODED) { it.toString() }
    }
}

@Composable
private fun ColumnScope.AppLockFields(
    draft: OnboardingDraft,
    allowsAppLock: Boolean,
) {
    val track = LocalSetupTrack.current
    // Windows Hello availability is probed once and kept across recompositions.
    val available = remember { WindowsHello.isAvailable() }
    Card {
        Section("APP LOCK", color = if (available) Theme.success else Theme.gold)
        // The displayed value is ANDed with available, so a stored true preference shows as off
        // when Hello is missing. The write is ANDed too, so this toggle never records a passkey
        // request on such a device.
        SelectionToggle(
            "Create a passkey requiring Windows Hello or the device PIN",
            draft.wantsPasskey && available,
        ) { selected ->
            draft.track(OnboardingField.WANTS_PASSKEY) { selected && available }
        }
        // A timeout of zero minutes or less means automatic locking is off. The toggle's state
        // comes from the minute count, not from APP_LOCK_TIMEOUT_ENABLED.
        val startsEnabled = draft.appLockTimeoutMinutes > 0
        SelectionToggle("Lock automatically after inactivity", startsEnabled) { selected ->
            draft.track(OnboardingField.APP_LOCK_TIMEOUT_ENABLED) { selected }
            // Switching on keeps the current minutes if they are one of the AppLockTimeouts, and
            // otherwise uses 15. For example, a draft at 0 becomes 15, which makes the timeout
            // choices below appear.
            if (selected) {
                draft.track(OnboardingField.APP_LOCK_TIMEOUT_MINUTES) {
                    if (draft.appLockTimeoutMinutes in AppLockTimeouts) {
                        draft.appLockTimeoutMinutes
                    } else {
                        15
                    }
                }
            } else {
                draft.track(OnboardingField.APP_LOCK_TIMEOUT_MINUTES) { 0 }
            }
        }
        // Shown only while the minute count is positive. It offers one radio per AppLockTimeouts
        // entry and marks the entry equal to the draft's minutes.
        if (draft.appLockTimeoutMinutes > 0) {
            Text(
                "Inactivity timeout",
                color = Theme.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AppLockTimeouts.forEach { minutes ->
                    RadioLabel(
                        appLockTimeoutLabel(minutes),
                        draft.appLockTimeoutMinutes == minutes,
                        modifier = Modifier.widthIn(min = 110.dp),
                    ) { draft.track(OnboardingField.APP_LOCK_TIMEOUT_MINUTES) { minutes } }
                }
            }
        }
        Hairline()
        SelectionToggle(
            "Show the tray on Windows startup",
            draft.runAtLogin,
        ) { selected ->
            draft.track(OnboardingField.RUN_AT_LOGIN) {
                selected
            }
        }
        Hairline()
        // The closing text depends on the availability probed above, so it always matches whether
        // the passkey toggle can take effect.
        if (!available) {
            Text(
                "Windows Hello is unavailable on this device. You can still enable the automatic lock timeout and continue setup; Hello enrollment remains unavailable.",
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        } else {
            Text(
                "LongView verifies the actual Windows Hello or PIN outcome and has no password fallback. Critical essays, checked values, AI keys, and artifact keys move through the protected local setup and write boundary.",
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Public row used by onboarding cards. The icon has a null content description, so only the text
 * carries meaning for accessibility services. Top alignment keeps the icon level with the first
 * line when the text wraps.
 */
@Composable
fun CheckedLine(
    text: String,
    modifier: Modifier = Modifier,
) =
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = Theme.accent)
        Text(text, color = Theme.textPrimary, fontSize = 14.sp)
    }
