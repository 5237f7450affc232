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

