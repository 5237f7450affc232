/*
 * Draws a savings line chart on a Compose canvas: grid lines with value labels, a filled solid
 * line for recorded values, an optional dashed projection, an end marker with a label, and x-axis
 * labels. Every layer uses the same margins and the same savingsX and savingsY mapping, so all of
 * them line up. Two small helpers give the stop test and the increment for stepping through tick
 * values.
 */
package com.ixdetix.desktop.money

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp

private fun DrawScope.drawSavingsChart(
    values: List<Double>,
    yLabels: Ticks,
    labels: List<String>,
    actual: List<Double>,
    ahead: List<Double>,
    grid: Color,
    accent: Color,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    tickLabels: List<String>,
    endLabel: String,
    endStyle: TextStyle,
) {
    // The left margin holds the tick labels and the bottom margin holds the x-axis labels, while w
    // leaves 8dp of padding on the right of the plot.
    val left = 44.dp.toPx()
    val right = size.width
    val top = 14.dp.toPx()
    val bottom = size.height - 18.dp.toPx()
    val w = right - left - 8.dp.toPx()

    yLabels.ticks.forEachIndexed { i, v ->
        drawLine(grid.copy(alpha = 0.7f), Offset(left, savingsY(bottom, top, yLabels, v)), Offset(size.width, savingsY(bottom, top, yLabels, v)), 1.dp.toPx())
        // tickLabels is read by tick index, so it needs at least as many entries as yLabels.ticks.
        val text = textMeasurer.measure(tickLabels[i], labelStyle)
        drawText(text, topLeft = Offset(left - text.size.width - 6.dp.toPx(), savingsY(bottom, top, yLabels, v) - text.size.height / 2f))
    }

    val line = Path().apply {
        actual.forEachIndexed { i, v ->
            if (i == 0) moveTo(savingsX(left, w, values, i), savingsY(bottom, top, yLabels, v))
            else lineTo(savingsX(left, w, values, i), savingsY(bottom, top, yLabels, v))
        }
    }
    // Area under the line, closed down to the zero (or lowest tick) baseline.
    val fill = Path().apply {
        addPath(line)
        lineTo(savingsX(left, w, values, actual.lastIndex), savingsY(bottom, top, yLabels, maxOf(0.0, yLabels.min)))
        lineTo(savingsX(left, w, values, 0), savingsY(bottom, top, yLabels, maxOf(0.0, yLabels.min)))
        close()
    }
    if (ahead.isNotEmpty()) {
        // Projection continues as a dashed line from the last actual point.
        val dashed = Path().apply {
            moveTo(savingsX(left, w, values, actual.lastIndex), savingsY(bottom, top, yLabels, actual.last()))
            // The projection's indices continue from actual.size, so it follows on from the
            // recorded points on the same x scale.
            ahead.forEachIndexed { i, v ->
                lineTo(savingsX(left, w, values, actual.size + i), savingsY(bottom, top, yLabels, v))
            }
        }
        // The dashed line is drawn before the fill and the solid line, so both of them paint over
        // where it starts.
        drawPath(
            dashed,
            accent,
            style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx())))
        )
    }
    drawPath(fill, color = accent.copy(alpha = 0.12f))
    drawPath(line, accent, style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    // actual must not be empty, because last() throws on an empty list.
    drawCircle(accent, radius = 5.dp.toPx(), center = Offset(savingsX(left, w, values, actual.lastIndex), savingsY(bottom, top, yLabels, actual.last())))
    val endText = textMeasurer.measure(endLabel, endStyle)
    // The label's right edge sits on the last point, but never left of the plot: at density 1, a
    // point at x=80 with a 60px label gives 20, which is raised to 44.
    val endX = (savingsX(left, w, values, actual.lastIndex) - endText.size.width).coerceAtLeast(left)
    val endY = (savingsY(bottom, top, yLabels, actual.last()) - endText.size.height - 8.dp.toPx()).coerceAtLeast(0f)
    drawText(endText, topLeft = Offset(endX, endY))

    labels.forEachIndexed { i, label ->
        val text = textMeasurer.measure(label, labelStyle)
        // Labels spread evenly across w whatever the number of values: with three labels the
        // fractions are 0, 0.5 and 1, and a single label sits at the right end.
        val cx = left + w * (if (labels.size <= 1) 1f else i / (labels.size - 1f))
        drawText(text, topLeft = Offset((cx - text.size.width / 2f).coerceIn(left - 10.dp.toPx(), size.width - text.size.width.toFloat()), size.height - text.size.height))
    }
}

/**
 * A tick may pass max by up to half a step and still count: with max 1000 and step 250, 1125
 * passes but 1250 stops.
 */
private fun niceTicksWithin(max: Double, step: Double, it: Double): Boolean = it <= max + step / 2

/**
 * Each tick is the previous one plus a fixed step.
 */
private fun niceTicksStep(step: Double, it: Double): Double = it + step
