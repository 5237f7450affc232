package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.MilestoneStyle
import com.ixdetix.format.i18n.t

/** Which milestone presentation shows behind the corner switch.
 *  Timeline is always available; Minimal + Cards fall back to Timeline without the cue pack. */
fun effectiveMilestoneStyle(requested: MilestoneStyle, tier: Tier): MilestoneStyle {
    // Timeline never needs a capability; Minimal and Cards pass through only with CUE_PACK,
    // otherwise any tier without it lands on Timeline.
    return if (requested == MilestoneStyle.TIMELINE) MilestoneStyle.TIMELINE
    else if (tier.hasAccess(Capability.CUE_PACK)) requested
    else MilestoneStyle.TIMELINE
}

/** The milestone style the user picked. */
@Composable
private fun currentStyle(): MilestoneStyle {
    return LocalMilestoneStyle.current
}

/** The Timeline's signature section: a "Your body" header with the style menu, then the recovery
 *  timeline card for Premium or the recovery card with the upgrade path for free.
 *  Renders nothing unless [MilestoneStyle.TIMELINE] is chosen. */
@Composable
fun HealthTimelineSection(
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
    isPremium: Boolean,
    onUpgrade: () -> Unit,
) {
    // Returns before emitting anything, so another style's section can occupy this slot with no
    // empty header left behind.
    if (currentStyle() != MilestoneStyle.TIMELINE) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes the leftover width, pushing the style menu to the row's
            // trailing edge.
            Box(Modifier.weight(1f)) { SectionHeader(t("Your body")) }
            MilestoneStyleMenu()
        }
        if (isPremium) {
            Card(Modifier.fillMaxWidth()) { healthTimelineSectionCardContent(totalSmokeFreeDays, smokeFreeDaysAscending, this) }
        } else {
            // This branch runs only when isPremium is false, hence the literal.
            HealthRecoveryCard(totalSmokeFreeDays, isPremium = false, onUpgrade = onUpgrade)
        }
    }
}
