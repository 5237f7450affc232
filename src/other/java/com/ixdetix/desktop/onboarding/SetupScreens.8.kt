/*
 * Compose pieces for the onboarding setup screens: buttons that settle a pending reason example,
 * dropdown menu rows, a continue button and the name field. Each click handler logs a tracking
 * event through the passed-in track function, then changes the shared OnboardingDraft or a
 * MutableState owned by the caller. Handlers are wrapped in remember, keyed on their inputs, so
 * recompositions reuse the same lambda.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
private fun ColumnScope.PickerRowMenuItems(
    options: List<Pair<String, () -> Unit>>,
    track: (String) -> Unit,
    tap: String,
    open: MutableState<Boolean>,
) {
    options.forEach { (title, pick) ->
        // Choosing an option runs its action and closes the menu.
        val onClick =
            remember(track, tap, pick) {
                {
                    // The event name comes from tap, so a tap of "goal" logs "goal_choose".
                    track(tap + "_choose")
                    pick()
                    // The menu closes only after pick() has run.
                    open.value = false
                }
            }
        DropdownMenuItem(text = { Text(title) }, onClick = onClick)
    }
}

@Composable
private fun ColumnScope.AboutYouContinueButton(draft: OnboardingDraft) {
    val onClick =
        remember(draft) {
            {
                draft.showsMoneyPage = true
            }
        }
    // Stays disabled until draft.sex is set; clicking then sets showsMoneyPage.
    PrimaryButton(
        t("Continue"),
        enabled = draft.sex != null,
        testTag = "about_you_continue",
        onClick = onClick,
    )
}

// Keeps the name to at most 40 characters and stores it as the profile name.
private fun onNameChange(
    name: MutableState<String>,
    it: String,
) {
    // A 45-character input keeps only its first 40 characters, and ProfileName receives that
    // shortened value.
    name.value = it.take(40)
    ProfileName.set(name.value)
}

@Composable
private fun NameFieldDecoration(
    name: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterEnd) {
        // Placeholder shown while the field is empty.
        if (name.value.isEmpty()) {
            Text(
                t("Your name"),
                color = Theme.textSecondary.copy(alpha = 0.6f),
                fontSize = 16.sp,
            )
        }
        // The placeholder is drawn first, so inner() draws on top of it.
        inner()
    }
}
