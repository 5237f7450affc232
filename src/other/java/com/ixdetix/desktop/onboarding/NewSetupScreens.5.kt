/*
 * Builds the onboarding step that holds the savings and plan tabs. SavingsPlanScreen keeps which
 * tab is shown and passes the tab, a readiness flag and today's date down to the content and
 * footer. TabButton draws one cell of the tab strip and can tint itself green when guided.
 * chartHeight scales a chart's height to the window's height, and whole formats rounded money
 * amounts.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.format.Format
import java.time.LocalDate

// The green of the onboarding guidance highlight, also used to tint guided tab buttons.
private val GuideGreen = Color(0xFF34BE70)

// --- Savings & plan -------------------------------------------------------

// Onboarding step with a savings tab and a plan tab; the money step counts as done once a pack
// price is set and the pack size question has been answered.
@Composable
fun SavingsPlanScreen(
    draft: OnboardingDraft,
    currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    startOnPlanTab: Boolean = false,
    onContinue: () -> Unit,
) {
    val track = LocalSetupTrack.current
    // remember has no keys, so startOnPlanTab only picks the first tab; later changes to it do not
    // switch tabs.
    var tab by remember { mutableStateOf(if (startOnPlanTab) PlanTab.PLAN else PlanTab.SAVINGS) }
    // Both conditions must hold: a set price with an unanswered pack-size question still leaves
    // the step not ready.
    val moneyReady = draft.pricePerPack != null && draft.answeredPackSize
    // LocalDate.toString gives the ISO year-month-day form; the !! throws if DayKey rejects it.
    val today = DayKey(LocalDate.now().toString())!!
    OnboardingScaffold(
        true,
        footer = { SavingsPlanFooter(moneyReady, draft, onContinue) },
    ) {
        // onTab writes the chosen tab back into the remembered state, which recomposes this screen
        // with the new tab.
        SavingsPlanContent(draft, moneyReady, currencyPicker, track, today, tab, onTab = { tab = it })
    }
}

// One cell of the savings/plan tab strip, drawn in Theme greyscale: the selected cell gets the
// card fill and semi-bold text.
@Composable
private fun TabButton(modifier: Modifier, title: String, on: Boolean, glow: Boolean, onClick: () -> Unit) {
    // Selected: card fill; guided but not selected: card fill tinted green; otherwise transparent.
    val bg = when {
        on -> Theme.cardBackground
        glow -> lerp(Theme.cardBackground, GuideGreen, 0.12f)   // the green-tinted inactive card
        else -> Color.Transparent
    }
    // clip comes before background and clickable, so the fill and the click area follow the
    // rounded shape; guideGlow comes before clip and is not cut by it.
    Box(
        modifier = modifier
            .heightIn(min = 38.dp)
            .guideGlow(on = glow, radius = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

/** The chart height for the current window: `full - shrink` when the window is 500dp tall or
 *  less, growing linearly to `full` at 914dp tall and above. */
@Composable
private fun chartHeight(full: Dp, shrink: Dp): Dp {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted to dp to match the thresholds below.
    val h = with(density) { windowInfo.containerSize.height.toDp() }
    // For a 707dp window, f = 207/414 = 0.5; with full 240dp and shrink 80dp the result is 240 -
    // 40 = 200dp.
    val f = ((h - 500.dp) / 414.dp).coerceIn(0f, 1f)
    return full - shrink * (1f - f)
}

// A money string for a value rounded to a whole amount.
private fun whole(v: Double): String = Format.money(kotlin.math.round(v), wholePeso = true)
