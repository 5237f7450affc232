/*
 * Provides helpers for the money screen: rate text for the stats card, pixel mapping for the
 * savings chart, a measured stats-card height, and the choice of which cards to show.
 * onStatsSizeChanged writes a measured height into a shared MutableState that
 * moneyScreenStatsHeight later reads, so the height is only meaningful after a layout pass has
 * reported a size. The chart slot shows a price prompt instead of the chart when isPaid is true
 * but no price is set.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format

// Used here, declared elsewhere in the file:
// @Composable private fun MoneyStatsCard(appModel: AppModel, name: String, onShare: () -> Unit, modifier: Modifier)
// @Composable private fun SavingsChartCard(appModel: AppModel, name: String, isPaid: Boolean, modifier: Modifier)
// @Composable private fun YourNumbersCard(appModel: AppModel, onOpenSettings: () -> Unit)
// @Composable private fun extraCardContent(item: AppModel.ExtraMoney, isPouches: Boolean, scope: ColumnScope)
// @Composable private fun needsPriceContent(onOpenSettings: () -> Unit, scope: ColumnScope)

private fun moneyStatsRate(isPaid: Boolean, walkDown: MoneySaved.AnnualWalkDown?, divisor: Double): String? = when {
    // Null tells the caller there is no rate to show; the "--" branch below keeps a placeholder
    // when a paid view has no walk-down.
    !isPaid -> null
    // Example: saved 3650.0 with divisor 365.0 gives 10.0, formatted with decimals.
    walkDown != null -> Format.money(walkDown.saved / divisor, decimals = true)
    else -> "--"
}

// Maps a value onto the chart's vertical pixel range, with the tick minimum at the bottom.
private fun savingsChartY(bottom: Float, top: Float, yLabels: Ticks, v: Double): Float =
    (bottom - (bottom - top) * ((v - yLabels.min) / (yLabels.max - yLabels.min))).toFloat()

// Spreads the points evenly across the width; a single point sits at the right edge.
private fun savingsChartX(left: Float, w: Float, values: List<Double>, i: Int): Float =
    left + w * (if (values.size <= 1) 1.0f else i / (values.size - 1.0f))

private fun onStatsSizeChanged(density: Density, statsHeight: MutableState<Dp>, size: IntSize) {
    // Converts the pixel height to Dp with the given density so the stored value matches Compose
    // layout units.
    with(density) { statsHeight.value = size.height.toDp() }
}

private fun moneyScreenStatsHeight(statsHeight: MutableState<Dp>): Dp = statsHeight.value

@Composable
private fun moneyScreenStats(appModel: AppModel, name: String, share: () -> Unit, statsMod: Modifier) =
    MoneyStatsCard(appModel = appModel, name = name, onShare = share, modifier = statsMod)

@Composable
private fun moneyScreenChart(isPaid: Boolean, hasPrice: Boolean, onOpenSettings: () -> Unit, appModel: AppModel, name: String, chartMod: Modifier) {
    // The prompt replaces the chart entirely and does not receive chartMod.
    if (isPaid && !hasPrice) NeedsPriceContent(onOpenSettings = onOpenSettings)
    else SavingsChartCard(appModel = appModel, name = name, isPaid = isPaid, modifier = chartMod)
}

@Composable
private fun moneyScreenNumbers(appModel: AppModel, onOpenSettings: () -> Unit) {
    // Nothing is emitted when there is no life forecast, so the slot collapses.
    if (appModel.hasLifeForecast) YourNumbersCard(appModel = appModel, onOpenSettings = onOpenSettings)
}

@Composable
private fun BreakdownRow(label: String, value: String, isMuted: Boolean = false) {
    // The label's weight of 1f fills the spare width, which pushes the value to the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Theme.textSecondary, fontSize = 14.sp)
        // Muted rows use the secondary colour and normal weight; other rows use the primary colour
        // and semibold.
        Text(value, color = if (isMuted) Theme.textSecondary else Theme.textPrimary, fontWeight = if (isMuted) FontWeight.Normal else FontWeight.SemiBold)
    }
}

@Composable
private fun ExtraCard(item: AppModel.ExtraMoney) {
    val habit = item.extra.habit
    // Only Habit.POUCHES sets this flag for extraCardContent; every other habit passes false.
    val isPouches = habit == Habit.POUCHES
    // The Card's ColumnScope is passed on as this so extraCardContent can lay out its children
    // inside it.
    Card { extraCardContent(item, isPouches, this) }
}

@Composable
private fun NeedsPriceContent(onOpenSettings: () -> Unit) {
    // The card centres its children, and its scope is handed to needsPriceContent.
    Card(horizontalAlignment = Alignment.CenterHorizontally) { needsPriceContent(onOpenSettings, this) }
}
