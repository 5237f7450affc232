package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.HealthMilestone
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.format.i18n.t

/**
 * The milestone checklist: every health milestone with its marker and title, the detail
 * lines for the next milestone, and a link to the full timeline.
 */
@Composable
fun Checklist(
    isPremium: Boolean,
    totalSmokeFreeDays: Int,
    next: HealthMilestone?,
    modifier: Modifier = Modifier,
    onOpenTimeline: () -> Unit = {},
) {
    Card(modifier = modifier) {
        CardHeader()

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Without Premium every milestone dims to 45%, except the next one.
            for (milestone in HealthMilestones.all) {
                // Reaching the required day counts: with 7 days required, 7 smoke-free days
                // already fills the marker.
                val isReached = totalSmokeFreeDays >= milestone.smokeFreeDaysRequired
                // Rows match on id. When next is null, no row counts as next, so without Premium
                // every row dims and no detail lines appear.
                val isNext = milestone.id == next?.id
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.alpha(if (isPremium || isNext) 1f else 0.45f),
                ) {
                    // A plain circle: outlined while pending (accent ring for the next one),
                    // filled with the accent colour once reached.
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .then(
                                if (isReached) {
                                    // Reached takes precedence over next: a next milestone that is
                                    // already reached gets the filled circle, not the accent ring.
                                    Modifier.background(Theme.accent)
                                } else {
                                    Modifier.border(
                                        2.dp,
                                        if (isNext) Theme.accent else Theme.divider,
                                        CircleShape,
                                    )
                                },
                            ),
                    )

                    Column {
                        Text(
                            text = t(milestone.title),
                            fontSize = 15.sp,
                            fontWeight = if (isNext) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isReached || isNext) Theme.textPrimary else Theme.textSecondary,
                        )
                        // Only the next milestone gets detail lines, and they use the same day
                        // count that decides isReached.
                        if (isNext) NextLines(milestone, totalSmokeFreeDays)
                    }
                }
            }
        }

        // The 10dp top padding on an empty Spacer puts a 10dp gap between the list and the link.
        Spacer(Modifier.padding(top = 10.dp))
        // Without Premium the link dims but stays clickable, so onOpenTimeline fires either way.
        Text(
            text = t("See the full timeline"),
            modifier = Modifier
                .alpha(if (isPremium) 1f else 0.45f)
                .clickable(role = Role.Button, onClick = onOpenTimeline)
                .padding(vertical = 6.dp),
            color = Theme.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
