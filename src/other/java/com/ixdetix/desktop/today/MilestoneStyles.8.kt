package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.BadgeKind
import com.ixdetix.domain.Badges
import com.ixdetix.domain.HealthMilestone
import com.ixdetix.format.i18n.t

/**
 * Renders every badge grouped by kind, three per row. Earned holds badge ids, and next decides
 * which body badge stays unlocked without premium.
 */
@Composable
internal fun Badges(
    earned: Set<String>,
    isPremium: Boolean,
    next: HealthMilestone?,
    onOpenTimeline: () -> Unit,
) {
    Card {
        CardHeader()
        // The count covers all kinds together, not the kinds shown one by one.
        Text(
            text = t("%1\$d of %2\$d earned", earned.size, Badges.all.size),
            color = Theme.accentInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Sections appear in the enum's declaration order.
            for (kind in BadgeKind.entries) {
                // Marking the heading lets screen readers jump between kinds.
                Text(
                    text = kind.heading,
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                        Modifier
                            .padding(top = 4.dp)
                            .semantics { heading() },
                )
                // Filtering keeps the order of Badges.all. A kind with no badges still shows its
                // heading but no rows.
                val inKind = Badges.all.filter { it.kind == kind }
                // chunked(3) never yields an empty chunk. Only the last chunk can hold fewer than
                // three.
                for (rowBadges in inKind.chunked(3)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives three equal columns; a short row is padded
                        // with spacers so each cell keeps its 1/3 width.
                        rowBadges.forEach { badge ->
                            val isEarned = badge.id in earned
                            // Without premium, money badges are locked, and body badges stay
                            // locked unless earned or tied to the next health milestone.
                            val locked =
                                !isPremium &&
                                    (
                                        badge.kind == BadgeKind.MONEY ||
                                            (
                                                badge.kind == BadgeKind.BODY &&
                                                    !isEarned &&
                                                    badge.healthMilestoneId != next?.id
                                            )
                                    )
                            // The clip comes before the background so the fill follows the 14dp
                            // corners. The padding comes after clickable, so the whole cell,
                            // padding included, takes taps.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 84.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Theme.background)
                                        .border(
                                            1.dp,
                                            if (isEarned) Theme.accent else Theme.divider,
                                            RoundedCornerShape(14.dp),
                                        ).alpha(
                                            when {
                                                // Earned wins over locked: without premium an earned
                                                // money badge is both, and it still shows full
                                                // opacity and its own icon.
                                                isEarned -> 1f
                                                locked -> 0.4f
                                                else -> 0.6f
                                            },
                                        ).then(
                                            if (locked) {
                                                // Tapping a locked badge opens the timeline.
                                                Modifier.clickable(
                                                    role = Role.Button,
                                                    onClick = onOpenTimeline,
                                                )
                                            } else {
                                                // An empty Modifier leaves the chain unchanged, so
                                                // unlocked cells take no clicks.
                                                Modifier
                                            },
                                        ).padding(8.dp),
                            ) {
                                // Earned badges show their own icon; the rest show a lock.
                                val iconVector = if (isEarned) badge.icon else Icons.Filled.Lock
                                val iconTint = if (isEarned) Theme.accent else Theme.textSecondary
                                // The title below already names the badge, so the icon is left out
                                // of accessibility.
                                Icon(
                                    imageVector = iconVector,
                                    contentDescription = null,
                                    tint = iconTint,
                                )
                                Text(
                                    text = badge.title,
                                    color = if (isEarned) Theme.textPrimary else Theme.textSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    maxLines = 3,
                                )
                            }
                        }
                        // Seven badges in a kind give rows of 3, 3 and 1, so the last row gets two
                        // spacers.
                        repeat(3 - rowBadges.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
