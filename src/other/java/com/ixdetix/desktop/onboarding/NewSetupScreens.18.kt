/*
 * Draws the onboarding plan chart on a Compose canvas: each target becomes a rounded bar, the
 * money values become a connected line with dots and value labels, and every slot gets a week
 * label along the bottom. Both series share one horizontal layout where index i is centred at slot
 * * (i + 0.5), but each is scaled against its own maximum, so bar heights and line heights are not
 * comparable. The 22 dp strip below axisBottom holds the week labels.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.format.i18n.t

// Canvas content of PlanMoneyChart: one bar per weekly target, the money line with its
// point labels, and a week label under each slot.
private fun DrawScope.drawPlanMoneyChart(
    money: List<Double>,
    targets: List<Double>,
    accent: Color,
    textMeasurer: TextMeasurer,
    mutedColor: Color,
    inkColor: Color,
) {
    // Slot count comes from money alone and is at least 1, so an empty list still gives one
    // full-width slot and no division by zero.
    val n = maxOf(money.size, 1)
    // Both maxima are floored at 1.0 so empty or all-zero series never divide by zero; targets [0,
    // 0] give tMax 1.0.
    val tMax = maxOf(targets.maxOrNull() ?: 1.0, 1.0)
    val sMax = maxOf(money.maxOrNull() ?: 1.0, 1.0)
    val slot = size.width / n
    val axisBottom = size.height - 22.dp.toPx()
    val barW = minOf(slot * 0.8f, 96.dp.toPx())
    targets.forEachIndexed { i, t ->
        val tail = i == targets.size - 1
        // Non-positive targets get a fixed 26 dp stub; others scale against the height above
        // axisBottom minus 6 dp but never drop below 34 dp, so t = 50 with tMax = 200 gets a
        // quarter of that height unless that is under 34 dp.
        val h = if (t <= 0) 26.dp.toPx()
        else maxOf((t / tMax).toFloat() * (axisBottom - 6.dp.toPx()), 34.dp.toPx())
        // last bar in full accent, earlier bars faint
        val c = if (tail) accent else accent.copy(alpha = 0.20f)
        drawRoundRect(color = c, topLeft = Offset(slot * (i + 0.5f) - barW / 2, axisBottom - h),
            size = Size(barW, h), cornerRadius = CornerRadius(barW / 2, barW / 2))
        // The tail bar's value is white and vertically centred in the bar; other values sit 6 dp
        // below their bar's top.
        val txt = textMeasurer.measure(t.toInt().toString(),
            TextStyle(color = if (tail) Color.White else inkColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        drawText(txt, topLeft = Offset(
            slot * (i + 0.5f) - txt.size.width / 2f,
            axisBottom - h + if (tail) (h - txt.size.height) / 2f else 6.dp.toPx()))
    }
    // Money maps onto a band from 6 dp above axisBottom up to 24 dp below the top edge: at
    // money[i] = sMax, y = axisBottom - 6 dp - (axisBottom - 30 dp) = 24 dp.
    val pts = money.indices.map { i ->
        Offset(slot * (i + 0.5f), axisBottom - 6.dp.toPx() - (money[i] / sMax).toFloat() * (axisBottom - 30.dp.toPx()))
    }
    val line = Path().apply {
        // The first point starts the path, so a single point gives no segment and only its dot
        // shows.
        pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    }
    drawPath(line, accent, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    pts.forEachIndexed { i, p ->
        drawCircle(accent, 3.dp.toPx(), p)
        // With more than eight points, label only odd-indexed points and the two ends.
        if (pts.size > 8 && i != pts.size - 1 && i != 0 && (i % 2 != 1)) return@forEachIndexed
        val txt = textMeasurer.measure(whole(money[i]),
            TextStyle(color = accent, fontSize = 9.sp, fontWeight = FontWeight.SemiBold))
        // Non-final labels sit 20 dp left of and 4 dp above their dot, the final one centred 11 dp
        // above; x is clamped to the canvas width and y kept non-negative.
        val xShift = if (i == pts.size - 1) 0f else 20.dp.toPx()
        val x = (p.x - xShift - txt.size.width / 2f).coerceIn(0f, size.width - txt.size.width)
        val yShift = if (i == pts.size - 1) 11.dp.toPx() else 4.dp.toPx()
        val y = maxOf(p.y - yShift - txt.size.height / 2f, 0f)
        drawText(txt, topLeft = Offset(x, y))
    }
    // Week labels cover all n slots, numbered from 1, with their bottom on the canvas edge.
    for (i in 0 until n) {
        val wk = t("Wk %1\$d", (i + 1))
        val lab = textMeasurer.measure(wk,
            TextStyle(color = mutedColor, fontSize = 9.sp))
        drawText(lab, topLeft = Offset(slot * (i + 0.5f) - lab.size.width / 2f, size.height - lab.size.height))
    }
}
