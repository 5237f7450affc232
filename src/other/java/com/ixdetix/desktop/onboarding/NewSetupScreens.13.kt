/*
 * Onboarding row where the user enters a cigarette-pack price, either by typing or with step
 * buttons. Typed text lives in priceTextRef while the parsed number goes to draft.pricePerPack, so
 * both stay in step. priceCountedRef is a one-time flag that stops the "price" event being tracked
 * again on later edits.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format

// Price input row of the savings tab: a "-" step button, the price text field
// and a "+" step button.
@Composable
private fun RowScope.priceInputRow(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    priceTextRef: MutableState<String>,
    priceCountedRef: MutableState<Boolean>,
) {
    // Gets the same draft, tracker and refs as the text field, with a step of minus 0.50.
    StepDot("-") { nudgePrice(draft, track, priceTextRef, priceCountedRef, -0.50) }
    Spacer(Modifier.width(6.dp))
    // The currency symbol shows only while the draft holds a price; when parsePrice returns null,
    // the symbol is hidden.
    if (draft.pricePerPack != null) {
        Text(Format.currencySymbol(), color = Theme.textSecondary, fontSize = 16.sp)
    }
    Spacer(Modifier.width(4.dp))
    // The field shows priceTextRef rather than the draft's number, so partial input such as "4."
    // stays as typed.
    BasicTextField(
        value = priceTextRef.value,
        onValueChange = { s ->
            val cleaned = s
            priceTextRef.value = cleaned
            draft.pricePerPack = MoneySaved.parsePrice(cleaned)
            // The "price" event is tracked only once.
            if (!priceCountedRef.value) {
                // Setting the flag makes every later keystroke skip tracking.
                priceCountedRef.value = true
                track("price")
            }
        },
        modifier = Modifier.width(64.dp),
        textStyle = TextStyle(
        color = Theme.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The "--" placeholder is drawn only for empty text, and inner() comes after it so
                // the field renders on top.
                if (priceTextRef.value.isEmpty()) {
                    Text("--", color = Theme.textSecondary.copy(alpha = 0.5f), fontSize = 16.sp)
                }
                inner()
            }
        },
    )
    Spacer(Modifier.width(6.dp))
    // This is the mirror of the minus button, with a step of plus 0.50.
    StepDot("+") { nudgePrice(draft, track, priceTextRef, priceCountedRef, 0.50) }
}
