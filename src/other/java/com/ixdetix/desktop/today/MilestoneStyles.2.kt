package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.HealthMilestone
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.domain.MilestoneStyle
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

/** The card's header: the title, with the style menu pushed to the end of the row. */
@Composable
private fun CardHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(t("Your body"), color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Weight 1f takes all free width, so the menu stays at the row's end however long the
        // translated title is.
        Spacer(Modifier.weight(1f))
        MilestoneStyleMenu()
    }
}

@Composable
fun HealthMilestonesCard(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    moneyKept: Double? = null,
    cravingsBeaten: Int = 0,
    onOpenTimeline: () -> Unit,
) {
    // The style is read once, and only the matching body is composed.
    when (currentStyle()) {
        // Only the badges style uses moneyKept and cravingsBeaten; the checklist gets neither.
        MilestoneStyle.CHECKLIST -> Checklist(totalSmokeFreeDays, isPremium, onOpenTimeline)
        MilestoneStyle.TIMELINE -> {}
        MilestoneStyle.BADGES -> Badges(totalSmokeFreeDays, isPremium, moneyKept, cravingsBeaten, onOpenTimeline)
    }
}

@Composable
private fun Checklist(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    onOpenTimeline: () -> Unit,
) {
    // Looked up once here and handed to the card content.
    val next = HealthMilestones.next(totalSmokeFreeDays)
    Card(Modifier.fillMaxWidth()) {
        checklistContent(isPremium, onOpenTimeline, totalSmokeFreeDays, next)
    }
}

@Composable
private fun NextLines(milestone: HealthMilestone, totalSmokeFreeDays: Int) {
    Text(
        t(milestone.detail), color = Theme.textSecondary, fontSize = 13.sp,
    )
    // The dollar sign is escaped so Kotlin does not read $d as a string template; %1$d is the
    // positional slot for the remaining-day count.
    Text(
        p(
            "%1\$d smoke-free days to go",
            HealthMilestones.daysRemaining(milestone, totalSmokeFreeDays),
        ),
        color = Theme.accentInk,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}
