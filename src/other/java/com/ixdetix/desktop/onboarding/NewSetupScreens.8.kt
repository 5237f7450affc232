/*
 * Holds the onboarding plan-setup pieces that turn a plan length into a display count and chart
 * saved money. Both chart composables read theme colours and remember a text measurer while
 * composing, then hand these with their data to separate drawing functions inside a Canvas. The
 * plan chart also stacks a two-label header above its canvas.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.PlanLength
import com.ixdetix.format.i18n.t

/** Convert a PlanLength into a count of the chosen display unit (rounded). */
private fun convertedCount(len: PlanLength, today: DayKey, unit: PlanLength.Unit): Int {
    val days = len.days(today)
    // The day count is divided by the unit's length and rounded half up. For example, 45 days is 6
    // weeks (6.43) or 1 month (1.48), and 10.5 rounds to 11.
    return when (unit) {
        PlanLength.Unit.DAYS -> days
        PlanLength.Unit.WEEKS -> Math.round(days / 7.0).toInt()
        // Average month length in days
        PlanLength.Unit.MONTHS -> Math.round(days / 30.4).toInt()
    }
}

// ───────────────────────── Chart helpers on Canvas ─────────────────────────

/** Money saved per plan length, drawn on a canvas. [placeholder] is handed on to the drawing. */
@Composable private fun MoneyByLengthChart(points: List<Pair<String, Double>>, modifier: Modifier,
                                           placeholder: Boolean = false) {
    // The measurer is kept across recompositions and passed to the drawing function for laying out
    // label text.
    val m = androidx.compose.ui.text.rememberTextMeasurer()
    val green = Theme.accent; val muted = Theme.textSecondary
    Canvas(modifier) {
        moneyByLengthChartLambda00(points, green, placeholder, m, muted, this)
    }
}

/** Cigarettes a day against money saved, with a header row naming both series. */
@Composable private fun PlanMoneyChart(targets: List<Double>, money: List<Double>, modifier: Modifier) {
    val m = androidx.compose.ui.text.rememberTextMeasurer()
    val accent = Theme.accent; val muted = Theme.textSecondary; val ink = Theme.textPrimary
    // Header row: one label per series.
    Column(modifier) {
        // Weight 1f on the first label takes the spare width, so the money label sits at the right
        // edge.
        Row(Modifier.fillMaxWidth()) {
            Text(t("CIGARETTES A DAY"), color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp, modifier = Modifier.weight(1f))
            Text(t("MONEY SAVED"), color = accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp)
        }
        // The canvas takes the space under the header, with a 6dp gap.
        Canvas(Modifier.fillMaxSize().padding(top = 6.dp)) {
            planMoneyChartLambda010(money, targets, accent, m, muted, ink, this)
        }
    }
}
