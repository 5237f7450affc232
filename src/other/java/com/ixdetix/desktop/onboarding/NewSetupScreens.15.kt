/*
 * Builds the savings card shown during onboarding setup. It has a headline 1-year figure, a
 * grouped block of price, pack-size and currency inputs with an example button, and a chart of
 * money saved by plan length. All values are read from the shared OnboardingDraft. The price text
 * and its counted flag are MutableState owned by the caller, so edits made in the rows or by the
 * example action persist across recomposition. The moneyReady flag decides both whether the inputs
 * glow and whether the chart plots real values or a flat placeholder.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Savings card of the savings tab: the 1-year total, the price, pack size and
// currency inputs, the example button, and the money-by-length chart.
@Composable private fun savingsCard(
    yearSavings: Double?, moneyReady: Boolean, draft: OnboardingDraft,
    track: (String) -> Unit, priceText: MutableState<String>,
    priceCounted: MutableState<Boolean>, currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    card: ColumnScope,
) = with(card) {
    Text(t("YOUR 1-YEAR SAVINGS"), color = Theme.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
    // A null total shows "--" rather than a number, so a missing input is never shown as zero
    // savings.
    Text(
        text = yearSavings?.let { whole(it) } ?: "--",
        color = Theme.accent, fontSize = 34.sp, fontFamily = Theme.displaySerif,
    )
    // Price, pack size, and currency in one grouped card.
    Spacer(Modifier.height(10.dp))
    // The glow is requested with the negated flag, so it appears only while the money inputs are
    // not yet ready.
    Column(
        modifier = Modifier.fillMaxWidth().guideGlow(!moneyReady, 16.dp)
            .background(Theme.cardBackground, RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The same draft, track callback and price state are passed down, so every row edits one
        // shared draft.
        InputRow(t("Price per pack")) { priceRow(draft, track, priceText, priceCounted) }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))
        InputRow(t("Cigarettes in a pack")) { cigarettesRow(draft, track) }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))
        InputRow(t("Currency")) { currencyRow(currencyPicker, draft) }
        Spacer(Modifier.height(10.dp))
        // Both conditions must hold. For example, a price with the pack size still unanswered
        // keeps the "Show Me An Example" label. The box stays clickable with either label.
        val exampleLabel = if (draft.pricePerPack != null && draft.answeredPackSize) {
            t("Example filled in. Edit anything.")
        } else {
            t("Show Me An Example")
        }
        // clip comes before border and clickable, so the click indication is confined to the
        // rounded 12.dp shape.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.2.dp, Theme.accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .clickable { openExample(draft, track, priceText) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = exampleLabel,
                color = Theme.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // Without a price or before the money inputs are ready, an empty placeholder chart is shown.
    val price = draft.pricePerPack
    // price is copied into a local val so the null check smart-casts it to Double for the
    // savingsKept calls.
    if (price != null && moneyReady) {
        Text(
            t("MONEY SAVED, BY PLAN LENGTH"),
            color = Theme.accent, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // The points run at 28, 42, 84 and 182 days. The 1-year point passes null and 365 instead
        // of a repeated day count. "Today" is fixed at 0.0, so the line starts at zero.
        MoneyByLengthChart(
            points = listOf(
                t("Today") to 0.0,
                t("4 wks") to savingsKept(draft, price, 28, 28),
                t("6 wks") to savingsKept(draft, price, 6 * 7, 6 * 7),
                t("12 wks") to savingsKept(draft, price, 12 * 7, 12 * 7),
                t("6 mo") to savingsKept(draft, price, 182, 182),
                t("1 year") to savingsKept(draft, price, null, 365),
            ),
            modifier = Modifier.fillMaxWidth().height(chartHeight(205.dp, 155.dp)),
        )
    } else {
        // The heading is repeated in this branch so its position matches whether real or
        // placeholder data is shown.
        Text(
            t("MONEY SAVED, BY PLAN LENGTH"),
            color = Theme.accent, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // The Box uses the same chartHeight as the real chart, so switching branches does not
        // shift the layout.
        Box(
            modifier = Modifier.fillMaxWidth().height(chartHeight(205.dp, 155.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder uses the same six labels as the real chart, with every value at
            // zero.
            MoneyByLengthChart(
                points = listOf(
                    t("Today") to 0.0,
                    t("4 wks") to 0.0,
                    t("6 wks") to 0.0,
                    t("12 wks") to 0.0,
                    t("6 mo") to 0.0,
                    t("1 year") to 0.0,
                ),
                modifier = Modifier.fillMaxSize(),
                placeholder = true,
            )
            // The hint is drawn after the chart inside the Box, so it sits centered on top of the
            // flat line.
            Text(
                t("Your money line appears here"),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
