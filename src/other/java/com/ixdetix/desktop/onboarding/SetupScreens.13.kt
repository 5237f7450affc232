/*
 * Builds the onboarding step where the user picks a currency and enters a pack price. The step has
 * a continue button, a currency card with an optional region line, a price-text handler, and a
 * placeholder overlay for an empty price field. All of these share one mutable OnboardingDraft.
 * The dropdown and the price handler write to it, and the button reads pricePerPack, so continuing
 * is possible only after a positive price has been parsed.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.settings.CurrencyDropdown
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// ─── Your Money (currency + price) ──────────────────────────────────────────

@Composable
private fun ColumnScope.yourMoneyContinueButton(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Stays disabled while the price text is empty, zero or unparseable, because priceTextChanged
    // then leaves pricePerPack null.
    PrimaryButton(
        title = t("Show My Savings"),
        enabled = draft.pricePerPack != null,
        onClick = onContinue
    )
}

@Composable
private fun ColumnScope.yourMoneyCardContent(draft: OnboardingDraft) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = t("CURRENCY"),
            color = Theme.textSecondary,
            fontSize = 11.sp,
            letterSpacing = labelTracking(1.2f)
        )
        CurrencyDropdown(
            draft.currencyCode,
            { draft.currencyCode = it },
            true
        )
        // A null result shows no line under the dropdown, so the card just ends after it.
        val regionLine = Format.currencyRegionLine(draft.currencyCode)
        regionLine?.let {
            Text(
                text = it,
                color = Theme.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}

// Keeps only digits and decimal separators (at most 8 characters); only a positive
// parsed value is stored as the pack price, anything else clears it.
private fun priceTextChanged(
    draft: OnboardingDraft,
    text: String,
    priceText: androidx.compose.runtime.MutableState<String>
) {
    // Filtering runs before the cap, so "12,50abc" becomes "12,50" and only then is cut to eight
    // characters.
    priceText.value = text.filter { it.isDigit() || it == '.' || it == ',' }.take(8)
    // A comma becomes a dot before parsing, so "12,50" stores 12.5, while "1.2.3" fails to parse
    // and clears the price.
    draft.pricePerPack = priceText.value.replace(',', '.').toDoubleOrNull()?.let { if (it > 0) it else null }
}

@Composable
private fun priceOverlay(value: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.CenterEnd) {
        // The hint appears only while the text is empty, and the content is drawn over it, both
        // right-aligned.
        if (value.isEmpty()) {
            Text(
                text = "9.50",
                color = Theme.textSecondary.copy(alpha = 0.6f),
                fontSize = 16.sp
            )
        }
        content()
    }
}
