/*
 * Lays out onboarding screens in a scrollable, width-capped, horizontally centred column, and
 * turns Double slider values into whole-number draft fields and labels. In compact mode content
 * starts at the top and children are spread evenly over the window height. Otherwise the content
 * block is centred vertically with fixed 24dp gaps.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

@Composable
private fun BoxWithConstraintsScope.onboardingScaffoldContent(
    compact: Boolean,
    maxContentWidth: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // maxHeight comes from BoxWithConstraints. As a minimum height it makes the outer column fill
    // the viewport, so centring works, while verticalScroll lets taller content overflow.
    val availableHeight = maxHeight
    // Tighter vertical padding when compact; the scroll modifier keeps
    // everything reachable on short windows.
    val topPadding = if (compact) 12.dp else 32.dp
    val bottomPadding = if (compact) 8.dp else 24.dp

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .heightIn(min = availableHeight)
            .fillMaxWidth(),
        verticalArrangement = if (compact) Arrangement.Top else Arrangement.spacedBy(0.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner column gets the minimum height only when compact, so SpaceEvenly has the full
        // height to spread children over.
        Column(
            modifier = Modifier
                .widthIn(max = maxContentWidth)
                .fillMaxWidth()
                .then(if (compact) Modifier.heightIn(min = availableHeight) else Modifier)
                .padding(horizontal = 28.dp)
                .padding(top = topPadding, bottom = bottomPadding),
            verticalArrangement = if (compact) Arrangement.SpaceEvenly else Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

/**
 * toInt truncates toward zero, so 34.9 is stored as 34.
 */
private fun aboutYouAge(draft: OnboardingDraft, value: Double) {
    draft.age = value.toInt()
}

/**
 * Truncates the same way, so 2.7 is stored as 2.
 */
private fun aboutYouYearsSmoking(draft: OnboardingDraft, value: Double) {
    draft.yearsSmoking = value.toInt()
}

/**
 * Zero or negative values show the under-a-year text. Others are truncated before L10n.count, so
 * 2.7 passes 2.
 */
private fun aboutYouYearsSmokingLabel(value: Double): String =
    if (value <= 0.0) t("Less than a year") else L10n.count(value.toInt())
