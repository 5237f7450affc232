/*
 * Shows health milestones measured against the user's cumulative smoke-free days. The Today card
 * asks HealthMilestones for the next milestone and shows its title, detail and a days-to-go
 * sentence, or a completion message when there is none. Tapping the card logs a stat and then
 * calls onOpenTimeline. The dialog puts HealthTimelineList inside a scroll area with a capped
 * height. TimelineRow draws one milestone as a dot on a vertical rail, with a status line beside
 * it. The card and the rows both take remaining days from HealthMilestones.daysRemaining with the
 * same total, so the two views agree.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.HealthMilestone
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

/**
 * "Your body" card on Today: names the next health milestone from [HealthMilestones].
 * Tapping it opens the full timeline.
 */
@Composable
internal fun HealthRecoveryCard(
    totalSmokeFreeDays: Int,
    allowsTimeline: Boolean,
    onOpenTimeline: () -> Unit,
) {
    // A null result switches the body to the completion message in the else branch below.
    val next = HealthMilestones.next(totalSmokeFreeDays)
    Card(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) {
            Stats.tap("today", "health_timeline")
            onOpenTimeline()
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("Your body"), color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes all the free width, which pushes the chevron to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Theme.textSecondary)
        }
        Spacer(Modifier.height(12.dp))
        if (next != null) {
            Text(t("NEXT"), color = Theme.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = labelTracking(1f))
            // Milestone title and detail go through t just like the literal labels, so they are
            // looked up for translation before display.
            Text(t(next.title), color = Theme.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(t(next.detail), color = Theme.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Text(daysRemainingSentence(next, totalSmokeFreeDays), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        } else {
            Text(t("You’ve reached every milestone we track."), color = Theme.textSecondary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        // When allowsTimeline is false the link stays in the layout at 0.45 alpha, so the card's
        // height does not change.
        Text(
            text = t("See the full timeline"),
            color = Theme.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.alpha(if (allowsTimeline) 1f else 0.45f),
        )
    }
}

/**
 * p picks a plural form from the count and fills %1$d with it, so a milestone three days away
 * reads "3 smoke-free days to go".
 */
private fun daysRemainingSentence(milestone: HealthMilestone, totalSmokeFreeDays: Int): String {
    val remaining = HealthMilestones.daysRemaining(milestone, totalSmokeFreeDays)
    return p("%1\$d smoke-free days to go", remaining)
}

/** The full health timeline in a dialog. */
@Composable
internal fun HealthTimelineDialog(
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
    onDismiss: () -> Unit,
    quitDayLine: String? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { Stats.tap("health", "done"); onDismiss() }) { Text(t("Done")) }
        },
        title = { Text(t("Your body’s timeline")) },
        text = {
            Column {
                // This note sits outside the scrolling column, so it stays visible while the
                // milestone list scrolls.
                Text(
                    t("These count your cumulative smoke-free time. The health effects are what the research reports for people in general at each point."),
                    color = Theme.textSecondary, fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Long timelines scroll within a capped height.
                Column(
                    modifier = Modifier
                        .heightIn(max = 440.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    HealthTimelineList(
                        totalSmokeFreeDays = totalSmokeFreeDays,
                        smokeFreeDaysAscending = smokeFreeDaysAscending,
                    )
                }
            }
        },
        containerColor = Theme.background,
    )
}

/**
 * Draws one milestone with a marker column on the left and text on the right; reached, isNext and
 * isLast decide the marker style, the colours and whether a connector is drawn.
 */
@Composable
fun TimelineRow(
    milestone: HealthMilestone,
    reached: Boolean,
    isNext: Boolean,
    isLast: Boolean,
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the connector's weight(1f)
    // below stretches to match the text column.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The marker is filled when the milestone is reached, outlined in the accent colour
            // when it is next, and outlined in the divider colour otherwise.
            Box(
                Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .then(
                        if (reached) Modifier.background(Theme.accent)
                        else Modifier.border(2.dp, if (isNext) Theme.accent else Theme.divider, CircleShape),
                    ),
            )
            // The last row draws no connector, so the rail ends at the final dot.
            if (!isLast) Box(Modifier.width(2.dp).weight(1f).background(Theme.divider))
        }
        Spacer(Modifier.width(14.dp))
        // The 18dp bottom padding spaces rows apart, and because the row height follows this
        // column, it also lengthens the connector across the gap.
        Column(Modifier.padding(bottom = if (isLast) 0.dp else 18.dp)) {
            Text(
                t(milestone.title),
                color = if (reached || isNext) Theme.textPrimary else Theme.textSecondary,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(t(milestone.detail), color = Theme.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(1.dp))
            Text(
                text = statusLine(milestone, reached, isNext, totalSmokeFreeDays, smokeFreeDaysAscending),
                color = if (isNext) Theme.accent else Theme.textSecondary,
                fontSize = 12.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * reached is checked first, so a row that is both reached and next shows the reached text. A null
 * reachedDate falls back to a plain "Reached". Unreached rows show "N smoke-free days to go" when
 * next and "in N smoke-free days" otherwise.
 */
private fun statusLine(
    milestone: HealthMilestone,
    reached: Boolean,
    isNext: Boolean,
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
): String =
    when {
        reached -> HealthMilestones.reachedDate(milestone, smokeFreeDaysAscending)
            ?.let { t("Reached %1\$s", Format.mediumDate(it)) } ?: t("Reached")
        else -> {
            val remaining = HealthMilestones.daysRemaining(milestone, totalSmokeFreeDays)
            if (isNext) p("%1\$d smoke-free days to go", remaining)
            else p("in %1\$d smoke-free days", remaining)
        }
    }
