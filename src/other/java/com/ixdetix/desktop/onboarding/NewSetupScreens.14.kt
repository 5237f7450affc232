/*
 * Composable row inputs and helpers that write user choices straight into a shared
 * OnboardingDraft. Pack-size edits and the example fill report an event name through the track
 * callback after changing the draft. The currency choice is stored without tracking. The pack-size
 * stepper appears only once the draft's answered flag is set, either by tapping the placeholder or
 * by showExample.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format
import kotlin.math.max
import kotlin.math.min

/** Pack size: a 1..100 stepper once answered, otherwise a "--" placeholder that marks it answered. */
@Composable
private fun RowScope.packSizeInput(
    draft: OnboardingDraft,
    track: (String) -> Unit,
) {
    if (draft.answeredPackSize) {
        // Lowering is clamped by max, so at 1 a tap leaves 1 but still reports pack_size; the
        // Double count is shown truncated by toInt.
        StepDot("-") { draft.cigarettesPerPack = max(1.0, draft.cigarettesPerPack - 1); track("pack_size") }
        Text(
            text = draft.cigarettesPerPack.toInt().toString(),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The min cap keeps 100 + 1 at 100.
        StepDot("+") { draft.cigarettesPerPack = min(100.0, draft.cigarettesPerPack + 1); track("pack_size") }
    } else {
        // Tapping sets only the flag, so the stepper then shows whatever cigarettesPerPack the
        // draft already held.
        Text(
            text = "--",
            modifier = Modifier
                .clickable { draft.answeredPackSize = true; track("pack_size") }
                .padding(8.dp),
            color = Theme.textSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun setCurrencyCode(draft: OnboardingDraft, it: String) {
    draft.currencyCode = it
}

@Composable
private fun RowScope.currencyInput(draft: OnboardingDraft, currencyPicker: @Composable (String, (String) -> Unit) -> Unit) {
    // The picker gets the current code and stores whatever code it hands back, unchanged.
    currencyPicker(draft.currencyCode) { setCurrencyCode(draft, it) }
}

/** Fills in example values: 9.00 per pack of 20, with the pack size marked as answered. */
private fun showExample(draft: OnboardingDraft, track: (String) -> Unit, priceText: MutableState<String>) {
    draft.pricePerPack = 9.0
    draft.cigarettesPerPack = 20.0
    draft.answeredPackSize = true
    savingsTabLambda3(priceText, Format.priceForEditing(9.0))
    // The event is reported last, after every draft field has been set.
    track("show_example")
}
