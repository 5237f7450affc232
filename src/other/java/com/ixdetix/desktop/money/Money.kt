/*
 * Builds the money screen: the top composable gathers the profile name, share action, capabilities
 * and settings from the model, wraps each card in a lambda and passes them to a layout chosen
 * inside BoxWithConstraints. The stats card writes its measured height into shared state, and the
 * chart card is capped to that height. Without the money-saved capability, amounts become bullet
 * placeholders.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.BigCard
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.rememberShare
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlin.math.floor

@Composable
fun MoneyScreen(appModel: AppModel, onOpenSettings: () -> Unit = {}) {
    val name = ProfileNameRules.normalized(ProfileName.get())
    val share = rememberShare(appModel)
    val capabilities = appModel.capabilities
    val settings = appModel.settings
    val isPaid = capabilities.allowsMoneySaved
    // False only when a life forecast exists and no pack price is set; with no forecast the price
    // is treated as present.
    val hasPrice = settings.pricePerPack != null || !appModel.hasLifeForecast
    val density = LocalDensity.current
    val statsHeight = remember { mutableStateOf(0.dp) }
    // Keyed on density so a new callback is made only when density changes, keeping the
    // size-change modifier stable across recompositions.
    val onStatsResized = remember(density) { { size: IntSize -> onStatsSizeChanged(density, statsHeight, size) } }

    // Cap the savings chart at the stats card's measured height so the
    // two cards line up.
    val statsMod = Modifier.onSizeChanged(onStatsResized)
    val chartHeightValue = statsHeightValue(statsHeight)
    // The height starts at 0.dp, so until the stats card is first measured the chart keeps its
    // natural height.
    val chartMod = if (chartHeightValue > 0.dp) Modifier.height(chartHeightValue) else Modifier

    // Each half is built once on the outer scope, then arranged inside
    // BoxWithConstraints according to the available space.
    val stats: @Composable () -> Unit = { statsContent(appModel, name, share, statsMod) }
    val chart: @Composable () -> Unit = { chartContent(isPaid, hasPrice, onOpenSettings, appModel, name, chartMod) }
    val numbers: @Composable () -> Unit = { numbersContent(appModel, onOpenSettings) }
    val extras: @Composable () -> Unit = { extrasContent(isPaid, appModel) }
    BoxWithConstraints {
        moneyScreenContent(isPaid, hasPrice, onOpenSettings, appModel, name, share, stats, chart, numbers, extras, this)
    }
}

/**
 * Example: dots(2, 2) gives the currency symbol, two bullets, a dot and two bullets; with zero
 * cents no decimal part is added.
 */
private fun dots(whole: Int, cents: Int = 0): String =
    Format.currencySymbol() + "\u2022".repeat(whole) + if (cents > 0) ".${"\u2022".repeat(cents)}" else ""

@Composable
private fun MoneyStatsCard(appModel: AppModel, name: String, onShare: () -> Unit, modifier: Modifier) {
    val isPaid = appModel.capabilities.allowsMoneySaved
    val settings = appModel.settings
    // These model calls run only for paid users; otherwise the values stay null and placeholders
    // are shown.
    val saved = if (isPaid) appModel.moneySaved() else null
    val breakdown = if (isPaid) appModel.moneyBreakdown() else null
    val walkDown = if (isPaid) appModel.annualWalkDown() else null
    // Negative avoided counts are clamped to zero, so counts and labels never go below zero.
    val avoided = maxOf(0.0, appModel.avoidedCigarettesSinceTracking())
    val cigarettesPerPack = settings.cigarettesPerPack
    // Unpaid users get a placeholder, while paid users with no saved amount get "--".
    val totalSavedText = when {
        !isPaid -> dots(2, 2)
        saved != null -> Format.money(saved)
        else -> "--"
    }

    // Formatted amount per period; null when there is nothing to show.
    fun rate(divisor: Double): String? =
        statRate(isPaid, walkDown, divisor)
    // Dividing the annual walk-down by 52, 12 or 1 gives the weekly, monthly and yearly amounts;
    // when rate yields null, one, two or three bullets stand in.
    val periods = listOf(
        StatCell(t("Per week"), rate(52.0) ?: dots(1), null),
        StatCell(t("A month"), rate(12.0) ?: dots(2), null),
        StatCell(t("A year"), rate(1.0) ?: dots(3), null),
    )
    val averagePackText = Format.packs(MoneySaved.packsAvoided(avoided, cigarettesPerPack))
    val since = listOf(
        StatCell(
            null,
            if (isPaid) Format.count(floor(avoided)) else "\u2022\u2022",
            if (avoided.toInt() == 1 && isPaid) t("cigarette not smoked") else t("cigarettes not smoked"),
        ),
        StatCell(
            null,
            if (isPaid) averagePackText else "\u2022",
            if (isPaid && averagePackText == "1") t("pack not smoked") else t("packs not smoked"),
        ),
        StatCell(
            null,
            if (!isPaid) dots(1, 2) else breakdown?.let { Format.money(it.second) } ?: "--",
            t("per cigarette"),
        ),
    )
    BigCard(modifier = modifier, background = { Box(Modifier.fillMaxSize().background(AmberBrass)) }) {
        statsCardContent(periods, appModel, since, onShare, totalSavedText, isPaid, saved, name, this)
    }
}

@Composable
private fun SavingsChartCard(appModel: AppModel, name: String, isPaid: Boolean, modifier: Modifier) {
    // Recompute the series only when the ledger, settings or tracking
    // start day change.
    val ledger = appModel.ledger
    val settings = appModel.settings
    val trackingStartDay = appModel.trackingStartDay
    // The series is recomputed only when the ledger, settings or tracking start day change.
    val points = remember(ledger, settings, trackingStartDay) {
        appModel.savingsSeries()
    }
    Card(modifier) {
        chartCardContent(name, points, isPaid, appModel, this)
    }
}

@Composable
private fun HabitCostCard(appModel: AppModel, onOpenSettings: () -> Unit) {
    val isPaid = appModel.capabilities.allowsMoneySaved
    // The walk-down is fetched only for paid users and is passed on as null otherwise.
    val walkDown = if (isPaid) appModel.annualWalkDown() else null
    Card {
        habitCostContent(appModel, isPaid, walkDown, onOpenSettings, this)
    }
}
