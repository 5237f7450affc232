/*
 * Shows a dialog listing tough-moment questions from ToughDayHelp.entries for the given habit,
 * where tapping a card reveals its answer. One remembered openId is shared by all cards, so at
 * most one answer is expanded at a time. Card taps and the Done button report through Stats, and
 * both Done and a dismiss request end in onDismiss.
 */
package com.ixdetix.desktop.report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.format.ToughDayHelp
import com.ixdetix.format.i18n.t

@Composable
fun ToughDayHelpDialog(onDismiss: () -> Unit, habit: Habit? = Habit.CIGARETTES) {
    // Null means every card is collapsed; the value survives recomposition but starts over each
    // time the dialog enters composition.
    var openId by remember { mutableStateOf<Int?>(null) }
    // Descendants that read LocalTapArea see this area while the dialog is shown.
    CompositionLocalProvider(LocalTapArea provides "tough_day_help") {
        // The text column is capped at 520dp and scrolls past that, so a long list or an expanded
        // answer never outgrows the dialog.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(t("Stuck? Try one")) },
            text = {
                Column(
                    Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        t("A hard moment is just information. Pick the one that fits."),
                        color = Theme.textSecondary, fontSize = 14.sp,
                    )
                    ToughDayHelp.entries(habit ?: Habit.CIGARETTES).forEach { entry ->
                        Card(modifier = Modifier.fillMaxWidth().clickable {
                            Stats.tap("tough_day_help", "question")
                            // Toggle: tapping card 3 while 3 is open sets null, while tapping 3
                            // with card 5 open switches to 3 and collapses 5.
                            openId = if (openId == entry.id) null else entry.id
                            // This reads openId after the toggle, so the event is sent only when a
                            // card opens, never when it collapses.
                            if (openId == entry.id) Stats.track("help_question_opened", mapOf("n" to entry.id))
                        }) {
                            Text(entry.question, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The answer renders only for the card whose id matches openId.
                            if (openId == entry.id) {
                                Text(entry.answer, color = Theme.textSecondary, fontSize = 15.sp,
                                    modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { Stats.tap("tough_day_help", "done"); onDismiss() }) { Text(t("Done")) }
            },
            containerColor = Theme.background,
        )
    }
}
