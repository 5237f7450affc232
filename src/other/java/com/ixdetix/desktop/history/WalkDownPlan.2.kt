/*
 * Builds the Compose cards for the plan history view. DaysCard reads the paid capability and plan
 * state from AppModel. Unpaid users see an upgrade prompt, while paid users see a scrollable list
 * of day rows, and a click on a row is reported through onEditDay as a DayKey. CardTitle gives the
 * cards a shared heading style, and Segment draws one selectable, optionally disabled tab of a
 * segmented control.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey

@Composable
fun DaysCard(
    appModel: AppModel,
    onEditDay: (DayKey) -> Unit,
    modifier: Modifier = Modifier,
    areaHeight: Dp = 520.dp,
) {
    val isPaid = appModel.capabilities.allowsQuitPlan
    Card(modifier = modifier) {
        val scroll = rememberScrollState()
        Column {
            CardTitle("Your 12 Days")
            // For unpaid users, return@Card leaves the Card content lambda after the prompt, so
            // the plan list below is never composed.
            if (!isPaid) {
                UpgradeChip(appModel, "See every day's word · $6 once")
                DesktopSpacer(0.dp, 12.dp)
                Text(
                    "Long View's prescribed 12-day plan walks you through one step " +
                        "per day. To see your days here, upgrade once and unlock the " +
                        "suggestions.",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = Theme.textSecondary,
                )
                return@Card
            }
            // A null plan still yields twelve rows, because the indices fall back to 0..11, each
            // step to 0 and today's position to 1.
            val plan = appModel.cleanMinutesPlan
            val todayPos = (plan?.todayPosition ?: 1)
            val today = LocalDate.now()
            // The list is capped at areaHeight (520dp by default), and rows beyond that height
            // scroll with the remembered scroll state.
            Column(
                Modifier.heightIn(max = areaHeight).verticalScroll(scroll)
            ) {
                // The position is zero-based, and each row receives position + 1 as its day
                // number. For example, index 0 becomes day 1, and when todayPosition is 1 it is
                // dated today and marked as today.
                for (position in plan?.steps?.indices ?: 0..11) {
                    val step = plan?.get(position) ?: 0
                    DayRow(
                        position = position + 1,
                        step = step,
                        date = today.plusDays((position + 1L - todayPos)),
                        isToday = (position + 1) == todayPos,
                        text = appModel.cleanMinutesSuggestions?.encouragement(step),
                        journalEntry = appModel.journalEntryForPosition(position + 1),
                        onClick = { onEditDay(DayKey.cleanMinutesPosition(position + 1)) },
                    )
                    // Dividers go only between rows, so the row numbered 12 gets none below it.
                    if (position + 1 != 12) {
                        HorizontalDivider(color = Theme.divider)
                    }
                }
            }
        }
    }
}

