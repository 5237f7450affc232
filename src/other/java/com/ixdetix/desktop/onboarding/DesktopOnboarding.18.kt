/*
 * Builds the closing, milestones and check-in screens of desktop onboarding, each wrapped in
 * OnboardingScaffold with one PrimaryButton footer that calls onContinue. The closing screen
 * computes a forecast from the shared OnboardingDraft, gives the draft and its goalYears to the
 * hero, and offers a collapsible explanation whose panel reuses that same forecast. The check-in
 * screen writes edits straight into the draft, so the values stay on the object the caller passed
 * in.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
private fun ClosingStep(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Keyed on draft, so the forecast is recomputed only when a draft unequal to the previous key
    // arrives, not on every recomposition.
    val forecast = remember(draft) { draft.forecast() }
    val goalYears = forecast.goalYears
    val track: (String) -> Unit = LocalTrack.current
    // Starts collapsed and survives recomposition. The click handler and the arrow glyph both read
    // it.
    val howItWorksOpen = remember { mutableStateOf(false) }
    OnboardingScaffold(footer = { PrimaryButton(t("Start your quit"), onClick = onContinue) }) {
        WinBackHero(draft, goalYears)
        Text(
            t("That\u2019s the most you could win back, from what you\u2019ve told us. You get that time by not smoking, and most of the gain comes early."),
            color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The new value is computed before it is stored so the event is logged only on
                    // opening. Closed then clicked gives opening = true and one event; a second
                    // click gives false and no event.
                    val opening = !howItWorksOpen.value
                    howItWorksOpen.value = opening
                    if (opening) track("Scheme explained")
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("How this works"),
                color = Theme.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(if (howItWorksOpen.value) "\u2304" else "\u203a", color = Theme.textPrimary, fontSize = 20.sp)
        }
        // The plain AnimatedVisibility, not the ColumnScope overload.
        androidx.compose.animation.AnimatedVisibility(visible = howItWorksOpen.value) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(t("How your years build"), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        t("We start with the lost years that follow from smoking \u2014 the ones you\u2019ve already given up. Each day you don\u2019t smoke returns real time of your own, and that time is yours from that day on: earlier days only grow the total, and staying strong keeps it. Earn it day by day and you get the whole of it."),
                        color = Theme.textSecondary, fontSize = 13.sp,
                    )
                }
                // Gets the forecast computed above instead of deriving a second one from the
                // draft.
                CostReportsPanel(draft, forecast, "pro")
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ValueRow(label: String, value: String) {
    // FlowRow lets the value wrap under the label when the width runs out. No spacing is set
    // between the two texts.
    FlowRow {
        Text(label, color = Theme.textSecondary, fontSize = 16.sp)
        Text(value, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Milestones

@Composable
fun MilestonesStep(onContinue: () -> Unit, buttonTitle: String = t("Continue")) {
    // The footer label defaults to the translated "Continue", and callers can pass their own.
    OnboardingScaffold(footer = { PrimaryButton(buttonTitle, onClick = onContinue) }) {
        StepTitle(
            t("Milestones"),
            "Small victory after small victory. We'll mark each one as it arrives, so you can see how far you've come.",
        )
    }
}

// Check-ins

@Composable
private fun CheckInsStep(draft: OnboardingDraft, onContinue: () -> Unit) {
    OnboardingScaffold(footer = { PrimaryButton(t("Continue"), onClick = onContinue) }) {
        StepTitle(t("Daily check-ins"), t("One tap a day to log how your day went. A bad day is information."))
        CheckInsFields(draft)
    }
}

/**
 * The ColumnScope receiver lets this be called only inside a column scope, which the scaffold's
 * content lambda provides.
 */
@Composable
private fun ColumnScope.CheckInsFields(draft: OnboardingDraft) {
    // The callback assigns the text straight to draft.reminderTime, so every edit changes the
    // shared draft right away.
    MinField(t("Check-in time (HH:MM)"), draft.reminderTime) { draft.reminderTime = it }
}
