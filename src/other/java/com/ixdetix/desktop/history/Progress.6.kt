/*
 * Draws the body of a progress card inside a column: a capsule progress bar filled to a given
 * fraction next to a share button, a row with the tracking start date and the plan's quit day, a
 * row of headline stat cells, and a divided "since you started" group of stat cells. Everything
 * shown comes from the parameters and from AppModel's trackingStartDay and quitPlan; nothing is
 * stored between recompositions.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.ShareIconButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.t

// Body of the progress stats card: the progress bar with its share button, the start and
// quit dates, and the rows of stat cells.
@Composable
private fun ColumnScope.ProgressStatsCardContent(
    hasLife: Boolean,
    progressCell: StatCell,
    wonCell: StatCell,
    savedCell: StatCell,
    isPaid: Boolean,
    plan: QuitPlan?,
    planDay: Int?,
    freeCell: StatCell,
    since: List<StatCell>,
    onShare: () -> Unit,
    fraction: Float,
    appModel: AppModel,
) {
    // Full-width capsule bar with a compact share button at the end.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey track takes all width left after the share button and the 10 dp gap; clipping
        // to 50% corners makes its ends fully round.
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(Theme.divider.copy(alpha = 0.5f))
        ) {
            // The accent fill spans the given fraction of the track's width, so 0.25 colours the
            // left quarter and 0 shows only the track.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Theme.accent))
        }
        ShareIconButton(onClick = onShare, size = 34.dp)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    ) {
        // With no start day the text is empty but still takes the weighted width, so the quit-day
        // label stays at the right edge.
        Text(
            appModel.trackingStartDay?.let { t("Started %1\$s", it.shortDate()) } ?: "",
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        // This label reads appModel.quitPlan rather than the plan parameter and is left out when
        // there is no plan or no end day.
        appModel.quitPlan?.endDay?.let {
            Text(
                t("Quit day %1\$s", it.shortDate()),
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    // With hasLife three cells show; otherwise two, and progressCell appears only if paid with
    // both a plan and a plan day, so isPaid with a null planDay gives freeCell and savedCell.
    val cells = if (hasLife) listOf(progressCell, wonCell, savedCell) else listOf(
        if (isPaid && plan != null && planDay != null) progressCell else freeCell,
        savedCell
    )
    StatRow(cells, itemWidth = 30, modifier = Modifier.padding(top = 12.dp))

    // Since-you-started group.
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.7f), modifier = Modifier.padding(vertical = 14.dp))
    Text(
        t("SINCE YOU STARTED"), color = Theme.textSecondary, fontSize = 11.sp,
        letterSpacing = labelTracking(1.2f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )
    StatRow(since, itemWidth = 24, modifier = Modifier.padding(top = 8.dp))

}
