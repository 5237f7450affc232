/*
 * Renders the money screen's savings line chart and two cards on Compose. SavingsChart reads theme
 * colours, turns real and projected points into plain Double series, and picks the date and money
 * labels outside the Canvas. It then hands everything to savingsChartDraw inside the DrawScope.
 * niceTicks sets the Y-axis limits. The card composables wrap their content functions in Card and
 * pass on its receiver scope.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.history.shortDateOf
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

@Composable private fun YourNumbersCard(appModel: AppModel, onOpenSettings: () -> Unit) {
    Card {
        yourNumbersCardContent(appModel, onOpenSettings, this)
    }
}

/**
 * Line chart of the money saved over time, followed by the optional [projection] points.
 * With no [points] a sample curve and blank date labels are shown instead.
 */
@Composable
fun SavingsChart(
    points: List<MoneySaved.SavingsPoint>,
    modifier: Modifier = Modifier,
    projection: List<MoneySaved.SavingsPoint> = emptyList(),
) {
    val accent = Theme.accent
    val grid = Theme.divider
    val ink = Theme.textSecondary
    val strong = Theme.accentInk
    // Placeholder curve, only plotted when there is no real data.
    val sample = remember { List(14) { i -> i * i / 6.0 } }
    val series = if (points.isEmpty()) sample else points.map { it.saved }
    // Projection values are dropped when there is no real data, so the sample curve is never
    // extended.
    val ghost = if (points.isEmpty()) emptyList() else projection.map { it.saved }
    val all = series + ghost
    // Up to five date ticks spread across the visible series (real + projected).
    val dateTicks = if (points.isEmpty()) List(5) { "" } else {
        val rangeActual = points
        val rangeGhost = projection
        // Ticks index into real points first and then projection, e.g. 6 real + 3 projected gives
        // last = 8, indices 0,2,4,6,8, where 6 and 8 map to projection[0] and projection[2];
        // distinct removes repeats when there are fewer than five points.
        val last = rangeActual.size + rangeGhost.size - 1
        (if (last <= 0) listOf(0) else (0..4).map { (it * last / 4) }.distinct())
            .map { i -> if (i < rangeActual.size) rangeActual[i].day else rangeGhost[i - rangeActual.size].day }
            .map { d -> shortDateOf(d) }
    }
    val textMeasurer = rememberTextMeasurer()
    val tickStyle = TextStyle(color = ink, fontSize = 10.sp)
    val lastStyle = TextStyle(color = strong, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    val endLabel = Format.money(series.last())
    // Keyed on all, so the scale is recomputed only when the plotted values change.
    val yTicks = remember(all) { niceTicks(all) }
    val yLabels = yTicks.ticks.map { Format.money(it, whole = true) }
    Canvas(modifier) {
        savingsChartDraw(
            yTicks, ghost, accent,
            series, textMeasurer,
            endLabel, lastStyle,
            dateTicks, grid,
            yLabels, tickStyle,
            all, this,
        )
    }
}

/** Round axis limits + evenly spaced ticks (1/2/5×10ⁿ steps) so the Y labels are readable money. */
private fun niceTicks(values: List<Double>): Ticks {
    val hi = maxOf(values.max(), 1.0) // a flat $0 still needs a sane 0→1 scale
    val lo = minOf(values.min(), 0.0)
    val raw = (hi - lo) / 3 // aim for ~4 ticks across
    val mag = 10.0.pow(floor(log10(raw)))
    // Example: values 0..850 give raw ≈ 283.3, mag = 100, step = 500, so the axis runs 0, 500,
    // 1000.
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * mag }.first { it >= raw }
    val min = floor(lo / step) * step
    val max = ceil(hi / step) * step
    // The small tolerance keeps the top tick when repeated addition lands just above max.
    val ticks = generateSequence(min) { it + step }.takeWhile { it <= max + step * 0.01 }.toList()
    return Ticks(ticks, min, ticks.last())
}

/** Card for the annual walk-down; the result counts as better when the saved amount is not negative. */
@Composable
private fun WalkDownCard(walkDown: MoneySaved.AnnualWalkDown) {
    val cheaper = walkDown.saved >= 0
    Card {
        walkDownCardContent(walkDown, cheaper, this)
    }
}
