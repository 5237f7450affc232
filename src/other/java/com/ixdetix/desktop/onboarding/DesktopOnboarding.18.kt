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
