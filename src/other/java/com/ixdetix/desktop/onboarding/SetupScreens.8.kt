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

/**
 * The lambda is rebuilt when track, draft or example changes, so it always writes the example
 * currently shown.
 */
@Composable
private fun ReasonExamplesReplaceButton(
    track: (String) -> Unit,
    draft: OnboardingDraft,
    example: String,
    pending: MutableState<String?>,
) {
    // Replace the current reason with the example and clear the pending choice.
    val onClick =
        remember(track, draft, example) {
            {
                track("example_replace")
                draft.reason = example
                // Both this button and the keep button end by setting pending to null, so either
                // choice leaves the same state.
                pending.value = null
            }
        }
    TextButton(onClick = onClick) { ExampleReplaceLabel() }
}

/**
 * Leaves draft.reason unchanged; it only logs the choice and clears pending.
 */
@Composable
private fun ReasonExamplesKeepButton(
    track: (String) -> Unit,
    pending: MutableState<String?>,
) {
    val onClick =
        remember(track) {
            {
                track("example_keep_mine")
                pending.value = null
            }
        }
    TextButton(onClick = onClick) { ExampleKeepLabel() }
}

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
