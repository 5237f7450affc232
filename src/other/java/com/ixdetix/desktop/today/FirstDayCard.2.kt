/*
 * Renders the practice check-in card of the first-day tour, driven entirely by the shared
 * TourModel. Its step decides whether the card shows only a button, the question with two Choice
 * answers, or the question plus a confirmation. Pressing the collapsed button calls
 * tour.openPractice. Every later state is read from tour.step and tour.smoked on recomposition.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.format.i18n.t

/* Practice evening check-in of the first-day tour: the button opens it, and
 * once answered it confirms the check-in and points at the real reminder time. */
@Composable
fun PracticeCheckIn(tour: TourModel, reminderTime: String, modifier: Modifier = Modifier) {
    // Open covers both PRACTICE and ANSWERED, so the card stays expanded after an answer; any
    // other step shows only the button.
    val open = tour.step == TourStep.PRACTICE || tour.step == TourStep.ANSWERED
    Column(
        modifier.fillMaxWidth().tourSpot(TourSpot.CHECK_IN),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The click lambda is remembered per open and tour, so it is rebuilt when the state flips.
        // Once open, clicking does nothing, so the expanded button works as a header rather than a
        // toggle.
        PrimaryButton(
            text = if (open) "▾ " + t("Your evening check-in") else t("Try your check-in"),
            onClick = remember(open, tour) { { if (!open) tour.openPractice() } },
            testTag = "first_day_practice",
        )
        // Returning early from the Column lambda leaves the button as the only child while
        // collapsed.
        if (!open) return@Column
        Text(
            t("Practice. Nothing is saved").uppercase(),
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Glow.copy(alpha = 0.3f))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            color = Theme.warm, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = labelTracking(1f),
            textAlign = TextAlign.Center,
        )
        Text(
            t("How did today go?"),
            color = Theme.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both choices get weight 1f, so they split the row width evenly; the Boolean passed
            // is true only for the smoked answer.
            Choice(tour, t("Smoke-free"), false, Modifier.weight(1f))
            Choice(tour, t("I smoked"), true, Modifier.weight(1f))
        }
        // The confirmation appears only in ANSWERED, beneath the still-visible choices.
        if (tour.step == TourStep.ANSWERED) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, Modifier.size(18.dp), Theme.textPrimary)
                    Text(t("That’s a check-in"), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // reminderTime is inserted into the %1$s slot exactly as given, with no parsing or
                // formatting here.
                Text(
                    t("This was practice. Your real one is at %1\$s.", reminderTime),
                    color = Theme.textSecondary, fontSize = 14.sp,
                    textAlign = TextAlign.Center, lineHeight = 19.sp,
                )
                // The reassurance line is added only when tour.smoked is true.
                if (tour.smoked) {
                    Text(t("No judgment, ever."), color = Theme.textSecondary, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp)
                }
            }
        }
    }
}

/**
 * Used at 30% alpha as the pill background behind the practice label.
 */
private val Glow = Color(0xFFF2B33D)
