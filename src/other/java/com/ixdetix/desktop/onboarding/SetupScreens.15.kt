/*
 * Lays out the body of an onboarding step inside a column: two serif headings, each followed by a
 * card whose content is built by a separate helper, with only the second card getting the tracking
 * callback and the caller's shared text state.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/** Content of the "Your money" onboarding step: a centered heading, the first card,
 *  then the "Your numbers" heading and the card holding the editable numbers. */
@Composable
private fun ColumnScope.yourMoneyScreenContent(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    priceTextState: MutableState<String>,
) {
    // TextAlign.Center only centers within the text's own width, so fillMaxWidth is what makes the
    // heading appear centered in the column.
    Text(
        t("Your money"),
        fontFamily = FontFamily.Serif, fontSize = 32.sp, fontWeight = FontWeight.Medium,
        color = Theme.textPrimary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )
    Card {
        // The first card receives only the draft, so it has no tracking callback or text state to
        // work with.
        yourMoneyLambda40(draft, this)
    }
    // This heading is smaller and left-aligned, with no width modifier.
    Text(
        t("Your numbers"),
        fontFamily = FontFamily.Serif, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary,
    )
    Card {
        // The caller owns priceTextState, so edits made inside this card outlive recompositions
        // here and stay visible to the caller.
        yourMoneyLambda41(track, draft, priceTextState, this)
    }
}
