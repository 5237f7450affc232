/*
 * Builds the plan tab of onboarding setup as one column: a quit-day heading and date, a four-way
 * plan selector, an inline length editor for a custom plan, and a weekly money-saved chart. It
 * reads and writes the shared OnboardingDraft directly. A tap on a segment sets the plan, marks it
 * as chosen and reports an event through track. The chosen flag decides whether any segment is
 * highlighted and whether the custom editor appears. The chart is drawn only when a price is
 * known.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// The plan tab's card content: the quit-day heading and date, the plan choice
// row and the money-saved chart.
@Composable
private fun ColumnScope.PlanTabColumn(
    draft: OnboardingDraft,
    quitDay: DayKey?,
    today: DayKey,
    chosen: Boolean,
    track: (String) -> Unit,
    price: Double?,
    total: Int?,
    targets: List<Double>,
) {
    // Heading, then the quit date (today when none is set).
    Text(
        if (draft.plan == SetupPlanChoice.QUIT_TODAY) t("YOUR QUIT DAY: TODAY") else t("YOUR QUIT DAY"),
        color = Theme.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.6.sp,
    )
    val quitDate = quitDay ?: today
    // A custom plan gets a smaller date, 24sp instead of 30sp.
    Text(
        Format.mediumDate(quitDate), color = Theme.textPrimary, fontSize = if (draft.plan == SetupPlanChoice.CUSTOM) 24.sp else 30.sp,
        fontFamily = Theme.displaySerif,
    )
    // Plan length is a segmented control.
    Spacer(Modifier.height(10.dp))
    // The control always carries the guide glow.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .guideGlow(on = true, radius = 11.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(lerp(Theme.cardBackground, Theme.accent, 0.10f))
                .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The order of this list sets the left-to-right order of the segments.
        listOf(
            SetupPlanChoice.FOUR_WEEKS to t("4 weeks"),
            SetupPlanChoice.SIX_WEEKS to t("6 weeks"),
            SetupPlanChoice.CUSTOM to t("Custom"),
            SetupPlanChoice.QUIT_TODAY to t("Quit today"),
        ).forEach { (choice, label) ->
            val on = draft.plan == choice && chosen
            // A segment is highlighted only when it matches draft.plan and the user has chosen a
            // plan, so before any tap no segment looks selected.
            Box(
                Modifier
                    .weight(1f)
                    .height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Theme.cardBackground else Color.Transparent)
                    .clickable {
                        draft.plan = choice
                        draft.choseSetupPlan = true
                        // The event name is the enum name in lowercase, so FOUR_WEEKS reports
                        // "plan_four_weeks".
                        track("plan_${choice.name.lowercase()}")
                    },
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps each label on a single line inside its fixed 32dp segment.
                Text(label, color = Theme.textPrimary, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
    // Custom: set the length inline.
    if (draft.plan == SetupPlanChoice.CUSTOM && chosen) {
        // The editor gets the same draft and track, so edits made there change the plan this
        // column shows.
        CompactLengthEditor(draft, today, track)
    }
    // The money-saved projection, one point per week of the plan.
    Spacer(Modifier.height(10.dp))
    // Without a price no projection can be made, so the chart and its points are skipped.
    if (price != null) {
        // The weeks are total rounded up to whole weeks, plus one. For total = 30, (30 + 6) / 7 =
        // 5, which gives 6 points. A null total falls back to 4.
        val planWeeks = total?.let { (it + 6) / 7 + 1 } ?: 4
        val points = (1..planWeeks).map {
            // Point n is evaluated at day n * 7, so 6 weeks yield values at days 7, 14, …, 42.
            MoneySaved.walkDownSavings(draft.cigarettesPerDay, price, draft.cigarettesPerPack, total, it * 7)
        }
        // A custom plan uses a shorter chart, since the length editor sits above it.
        PlanMoneyChart(
            targets,
            points,
            Modifier.fillMaxWidth().height(
                if (draft.plan == SetupPlanChoice.CUSTOM) chartHeight(292.dp, 70.dp) else chartHeight(392.dp, 80.dp)
            ),
        )
    }
}
