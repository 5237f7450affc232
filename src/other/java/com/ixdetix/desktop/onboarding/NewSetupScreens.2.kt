/*
 * Draws one tappable answer cell for the onboarding setup screens: a small grey label, a bold
 * accent value and a thin underline that marks the active cell. The caller sets its size through
 * the modifier and supplies the click handler and active flag, while an optional draft lets the
 * "years" value expand into two lines.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

/**
 * Fill colour of the underline for the active cell only.
 */
private val GuideGreen = Color(0xFF34BE70)

// One clickable answer: its label, its value and a bar underneath that is green while active.
@Composable
private fun AnswerCell(
    modifier: Modifier,
    label: String,
    value: String,
    active: Boolean,
    draft: OnboardingDraft? = null,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the top padding is also part of the click target.
    Column(
        modifier = modifier.clickable { onClick() }.padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Theme.textSecondary, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        // The minimum height keeps one-line and two-line values the same height, so underlines in
        // a row stay aligned.
        Box(Modifier.heightIn(min = 46.dp), contentAlignment = Alignment.Center) {
            // Both conditions must hold; with no draft, "years" is shown as literal text by the
            // else branch.
            if (draft != null && value == "years") {
                // The "years" value is shown as the draft's years and extra months on two lines.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        yearsOnly(draft.yearsSmoking),
                        color = Theme.accent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
                    )
                    Text(
                        monthsOnly(draft.extraMonths),
                        color = Theme.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
                    )
                }
            } else {
                Text(
                    value,
                    color = if (value == "--") Theme.textSecondary else Theme.accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The bar always takes its 3 dp, only turning transparent when inactive, so toggling
        // active never shifts the layout.
        Box(
            Modifier.fillMaxWidth().height(3.dp)
                .background(if (active) GuideGreen else Color.Transparent)
        )
    }
}
