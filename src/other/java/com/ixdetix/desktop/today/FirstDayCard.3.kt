/*
 * Draws one tappable answer option for the tour's first-day question, filled when it is the chosen
 * answer and outlined otherwise. It decides this from the tour's step and stored answer, and
 * tapping passes its fixed smoked value to tour.answer.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

/** A single answer choice - filled with the accent once picked, outlined before. */
@Composable
private fun Choice(
    tour: TourModel,
    title: String,
    smoked: Boolean,
    modifier: Modifier,
) {
    // Until the step is ANSWERED, neither option shows as picked, even if tour.smoked already
    // matches. Example: at ANSWERED with tour.smoked true, only the choice passed smoked = true is
    // filled.
    val picked = tour.step == TourStep.ANSWERED && tour.smoked == smoked
    // Clip comes before background so the fill follows the control shape. The border is drawn in
    // both states. Clickable sits before padding, so the padded area is also tappable.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(Theme.controlShape)
            .background(if (picked) Theme.accent else Color.Transparent)
            .border(BorderStroke(1.5.dp, Theme.accent), Theme.controlShape)
            .clickable(role = Role.Button) { tour.answer(smoked) }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour switches with picked so it stays readable on the accent fill as well as
        // on the transparent background.
        Text(
            title,
            color = if (picked) Theme.onAccent else Theme.accentInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
