/*
 * Builds the Compose UI for the onboarding plan step. StepDot draws a round clickable symbol
 * marker. PlanTab reads the draft once, derives the price, choice flag, custom length, chart
 * targets, total days and optional quit day, and passes them with the Card's receiver into the
 * card body.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService

// Round, tinted, clickable marker showing a single symbol.
@Composable
private fun StepDot(symbol: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the tint and the click area both follow the
    // circle rather than the 30dp square.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Theme.accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            symbol,
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Every value is recomputed from the draft and today on each recomposition, so editing the draft
 * updates the card.
 */
@Composable
private fun PlanTab(draft: OnboardingDraft, today: DayKey, track: (String) -> Unit) {
    val price = draft.pricePerPack
    val chosen = draft.choseSetupPlan
    val customDays = draft.customLength.days(today)
    // The chart targets depend on the daily cigarette count and on the custom length in days
    // counted from today.
    val targets = draft.plan.chartTargets(draft.cigarettesPerDay, customDays)
    val total = draft.planDays()
    // Quit day is only known when the plan has a fixed length.
    val quitDay = total?.let { DayKeyService.addingDays(it, today) }

    // The card's content is centred horizontally.
    Card(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Arguments are positional, so their order must match the parameter list. The last one is
        // the Card content's own receiver scope.
        planTabLambda1(draft, quitDay, today, chosen, track, price, total, targets, this)
    }
}
