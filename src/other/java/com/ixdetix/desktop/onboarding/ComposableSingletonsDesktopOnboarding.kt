/*
 * Provides small private composables for the desktop onboarding flow: a currency picker slot, a
 * currency symbol label, the milestone-style step, and the body of the card shown when saved data
 * could not be read. Each one only arranges shared widgets and passes every visible string through
 * t. The two ColumnScope receivers mean those bodies stack vertically inside a caller's Column.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.settings.CurrencyDropdown
import com.ixdetix.desktop.today.MilestoneStyleChoices
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/**
 * The current currency symbol as plain text.
 */
@Composable
private fun CurrencySymbolText() {
    // Has no parameters, so the symbol comes entirely from Format.currencySymbol when this
    // composes.
    Text(Format.currencySymbol())
}

/**
 * Onboarding step: title for the recovery milestones, followed by the
 * milestone style choices.
 */
@Composable
private fun ColumnScope.WatchBodyStep() {
    // Title and subtitle each go through t separately.
    StepTitle(
        t("Watch your body recover"),
        t("Milestones from 20 minutes to 15 years. Pick how they show."),
    )
    // Placed after StepTitle in the same column, so the style choices render below the heading.
    MilestoneStyleChoices()
}
