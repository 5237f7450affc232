/*
 * Builds the body of the your-money card, meant to be called inside a parent Column since it
 * extends ColumnScope. The first row is a stepper that moves draft.cigarettesPerDay by whole steps
 * within 1 to 200 and reports each press through track with an event name. The second row pairs
 * the currency symbol with a text field whose shown value comes from
 * yourMoneyScreenPriceText(priceText), with edits passed to onPriceTextChanged(draft, priceText,
 * it). The priceText state is shared by the field's display, its change handler and its
 * decoration.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// Card content of the your-money screen: the cigarettes-per-day stepper row
// and the price-per-pack field row.
@Composable
private fun ColumnScope.yourMoneyCard(
    track: (String) -> Unit,
    draft: OnboardingDraft,
    priceText: MutableState<String>,
) {
    // ── Cigarettes a day ────────────────────────────────
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label take all leftover width, so the minus button, count and plus
        // button sit against the right edge.
        Text(
            t("Cigarettes a day"),
            modifier = Modifier.weight(1f),
            color = Theme.textPrimary,
            fontSize = 16.sp,
        )
        // Subtracts one and then clamps to at least 1.0, so pressing at 1 keeps 1, and from 1.5
        // the result is 0.5, which clamps to 1.0.
        TextButton(
            onClick = {
                track("per_day_minus")
                draft.cigarettesPerDay = (draft.cigarettesPerDay - 1).coerceAtLeast(1.0)
            },
        ) { Text("−", color = Theme.textSecondary, fontSize = 18.sp) }
        // toInt() truncates the Double, so a stored 12.7 shows as 12.
        Text(
            draft.cigarettesPerDay.toInt().toString(),
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // Adds one and then clamps to at most 200.0, so pressing at 200 keeps 200 and 199.5
        // becomes 200.0 rather than 200.5.
        TextButton(
            onClick = {
                track("per_day_plus")
                draft.cigarettesPerDay = (draft.cigarettesPerDay + 1).coerceAtMost(200.0)
            },
        ) { Text("+", color = Theme.textSecondary, fontSize = 18.sp) }
    }

    RowDivider()

    // ── Price per pack with currency affix ──────────────
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t("Price per pack"),
            modifier = Modifier.weight(1f),
            color = Theme.textPrimary,
            fontSize = 16.sp,
        )
        // Padding before the border separates the box from the label, and padding after it insets
        // the symbol and field inside the outline; widthIn keeps the box between 112 and 160 dp.
        Row(
            Modifier
                .padding(start = 12.dp)
                .widthIn(min = 112.dp, max = 160.dp)
                .border(1.dp, Theme.accent, Theme.controlShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                Format.currencySymbol(),
                color = Theme.textSecondary,
                fontSize = 16.sp,
            )
            Spacer(Modifier.width(6.dp))
            // The field shows text derived from priceText by this helper rather than the raw state
            // value.
            val valueText = yourMoneyScreenPriceText(priceText)
            // Every keystroke goes to onPriceTextChanged along with the draft, so what the field
            // shows next depends on what that call leaves in priceText.
            BasicTextField(
                value = valueText,
                onValueChange = { onPriceTextChanged(draft, priceText, it) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = Theme.textPrimary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(Theme.accent),
                decorationBox = { inner -> priceFieldDecoration(priceText, inner) },
            )
        }
    }
}
