package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.ixdetix.desktop.Card
import com.ixdetix.domain.Badge
import com.ixdetix.domain.BadgeKind
import com.ixdetix.domain.Badges
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// The milestone badge card: the ids of every badge earned so far (days, money, cravings)
// together with the next health milestone, with "see all" opening the timeline.
@Composable
private fun Badges(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    moneyKept: Double?,
    cravingsBeaten: Int,
    onOpenTimeline: () -> Unit,
) {
    val next = HealthMilestones.next(totalSmokeFreeDays)
    val earned = Badges.earned(
        totalSmokeFreeDays = totalSmokeFreeDays,
        moneyKept = moneyKept,
        cravingsBeaten = cravingsBeaten,
    ).map { it.id }.toSet()
    Card(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        }
    }
}

// One badge CATEGORY's heading on the milestone card.
private val BadgeKind.heading: String
    get() = when (this) {
        // Each `when` here covers every kind with no else branch, so adding a kind fails to
        // compile until heading, title and icon all handle it.
        BadgeKind.DAYS -> t("Smoke-free days")
        BadgeKind.BODY -> t("Your body")
        BadgeKind.MONEY -> t("Money kept")
        BadgeKind.CRAVINGS -> t("Cravings beaten")
    }

// The spoken title for a badge; body badges take their health milestone's title.
private val Badge.title: String
    get() = when (kind) {
        // Only 7, 30 and 365 get named spans; any other threshold, such as 14, reads "14 days".
        BadgeKind.DAYS -> when (threshold) {
            7 -> t("1 week")
            30 -> t("1 month")
            365 -> t("1 year")
            else -> t("%1\$d days", threshold)
        }

        // When no health milestone carries this badge's id, the title comes out as an empty string
        // rather than failing.
        BadgeKind.BODY -> HealthMilestones.all.firstOrNull { it.id == healthMilestoneId }
            ?.let { t(it.title) }.orEmpty()

        // The threshold is an integer amount shown in whole units, so 50 reads as the formatted 50
        // with no fraction.
        BadgeKind.MONEY -> t("%1\$s kept", Format.money(threshold.toDouble(), wholeUnits = true))
        // A threshold of 1 takes its own wording instead of "1 cravings beaten".
        BadgeKind.CRAVINGS -> if (threshold == 1) {
            t("First craving beaten")
        } else {
            t("%1\$d cravings beaten", threshold)
        }
    }

// Each CATEGORY carries its own symbol.
private val Badge.icon: ImageVector
    get() = when (kind) {
        BadgeKind.DAYS -> Icons.Filled.CalendarMonth
        BadgeKind.BODY -> Icons.Filled.Favorite
        BadgeKind.MONEY -> Icons.Filled.Payments
        BadgeKind.CRAVINGS -> Icons.Filled.Air
    }

// ---- timeline ---------------------------------------------------------------------------

// Every health milestone measured against the user's current smoke-free streak, one row
// each; reached milestones and the next one are flagged for the row.
@Composable
fun HealthTimelineList(
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
) {
    // This is null once every milestone is reached, and then no row is flagged as next.
    val nextId = HealthMilestones.next(totalSmokeFreeDays)?.id
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HealthMilestones.all.forEachIndexed { i, m ->
            val reached = totalSmokeFreeDays >= m.smokeFreeDaysRequired
            TimelineRow(
                milestone = m,
                reached = reached,
                isNext = m.id == nextId,
                isLast = i == HealthMilestones.all.lastIndex,
                totalSmokeFreeDays = totalSmokeFreeDays,
                smokeFreeDaysAscending = smokeFreeDaysAscending,
            )
        }
    }
}
