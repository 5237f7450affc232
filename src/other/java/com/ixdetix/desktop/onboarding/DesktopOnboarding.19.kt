/*
 * Holds the field bodies for two onboarding steps, each drawn inside a Card and writing the user's
 * choices straight into the shared OnboardingDraft. Each callback is remembered with draft as a
 * key, so the same lambda is reused until a different draft is passed in.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TimeOfDayField
import com.ixdetix.desktop.lock.LockAfterPicker
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.format.i18n.t

/** Body for the reminder step: the time the daily check-in reminder fires. */
@Composable
private fun ColumnScope.CheckInsFields(draft: OnboardingDraft) {
    Card {
        // The field hands back the time as a String, which is stored in draft.reminderTime without
        // parsing here.
        TimeOfDayField(
            t("Reminder"),
            t("When the daily check-in reminder arrives."),
            draft.reminderTime,
            tag = "reminder_time",
            onChange = remember(draft) { { it: String -> draft.reminderTime = it } },
        )
    }
}

/**
 * Body for the app-lock step: the app lock toggle, which only takes effect when [allowsAppLock]
 * is true, and, when on, a Lock after picker.
 */
@Composable
private fun ColumnScope.AppLockFields(draft: OnboardingDraft, allowsAppLock: Boolean) {
    // Remembered once, so the lambda stays the same object and works as a stable key for the
    // toggle callback.
    val track = remember { { _: String -> } }
    val available = allowsAppLock
    Card {
        // When allowsAppLock is false, toggling neither calls track nor changes draft, so
        // wantsAppLock keeps its prior value.
        SwitchRow(
            t("App lock"),
            draft.wantsAppLock,
            onToggled = remember(track, draft) {
                { on: Boolean -> if (available) { track(if (on) "app_lock_on" else "app_lock_off"); draft.wantsAppLock = on } }
            },
        )
        // The picker is shown only while wantsAppLock is true.
        if (draft.wantsAppLock) {
            LockAfterPicker(
                draft.appLockRelock,
                Modifier.padding(top = 16.dp),
                onChange = remember(draft) { { it: AppLockRelock -> draft.appLockRelock = it } },
            )
        }
    }
}
