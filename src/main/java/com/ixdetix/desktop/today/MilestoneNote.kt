/*
 * Shows a milestone as a card with accent-colored formatted text and a Dismiss link. The
 * composable holds no state, so the caller decides whether the note is shown and must react in
 * onDismiss.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.domain.Habit
import com.ixdetix.domain.Milestone
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/**
 * Inline milestone moment — a dismissable note with the formatted milestone
 * and a dismiss link.
 */
@Composable
fun MilestoneNote(milestone: Milestone, onDismiss: () -> Unit, habit: Habit = Habit.CIGARETTES) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The habit, which defaults to CIGARETTES, is passed with the milestone to
        // Format.milestone.
        Text(
            Format.milestone(milestone, habit),
            color = Theme.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The label goes through t for translation, and the "milestone_dismiss" test tag lets UI
        // tests find the link.
        TextLinkButton(t("Dismiss"), onDismiss, tag = "milestone_dismiss")
    }
}
