/*
 * Holds the plan length editor's click handlers and draws the money-by-length chart. The handlers
 * work out a new count and unit from the current PlanLength and pass them to
 * compactLengthEditorSet along with the draft and the tracking callback. drawMoneyLine maps each
 * label/value pair to a point in its own column, joins the points with a green line and adds value
 * and axis labels.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.ui.geometry.Offset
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
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.PlanLength
import java.util.Locale

// Part of the onboarding setup screens: small click handlers for the
// plan length editor and the drawing routine for the money-by-length chart.
// Members used here but declared elsewhere:
//   private fun whole(v: Double): String
//   private fun convertedCount(len: PlanLength, today: DayKey, unit: PlanLength.Unit): Int
//   private fun compactLengthEditorSet(draft: OnboardingDraft, track: (String) -> Unit, count: Int, unit: PlanLength.Unit)

// Shortens the plan length by one of its current unit.
private fun decrementLength(len: PlanLength, draft: OnboardingDraft, track: (String) -> Unit) {
    // Subtracts one without a lower bound here, so any limit on the count rests with
    // compactLengthEditorSet.
    compactLengthEditorSet(draft, track, len.count - 1, len.unit)
}

// Extends the plan length by one of its current unit.
private fun incrementLength(len: PlanLength, draft: OnboardingDraft, track: (String) -> Unit) {
    compactLengthEditorSet(draft, track, len.count + 1, len.unit)
}

// Switches to another unit, converting the current length; the already selected unit is ignored.
private fun switchToCustomUnit(
    on: Boolean,
    track: (String) -> Unit,
    unit: PlanLength.Unit,
    len: PlanLength,
    today: DayKey,
    draft: OnboardingDraft,
) {
    // Runs only while on is false, so it logs an event named after the lowercased unit and then
    // stores the length converted into that unit.
    if (!on) {
        track("custom_unit_" + unit.name.lowercase(Locale.ROOT))
        compactLengthEditorSet(draft, track, convertedCount(len, today, unit), unit)
    }
}

// Canvas body of the money-by-length chart: line, dots, value labels and axis labels.
fun DrawScope.drawMoneyLine(
    points: List<Pair<String, Double>>,
    green: Color,
    placeholder: Boolean,
    measurer: TextMeasurer,
    muted: Color,
) {
    // maxOf throws on an empty list, so points must not be empty; the floor of 1.0 keeps the scale
    // positive when every value is zero or less.
    val maxY = points.maxOf { it.second }.coerceAtLeast(1.0)
    // Puts each point in the middle of an equal-width column, so four points on a 400px canvas
    // land at 50, 150, 250 and 350.
    val xs = points.indices.map { size.width * (it + 0.5f) / points.size }
    // A value of zero sits 22dp above the bottom, leaving room for axis labels, and maxY rises to
    // 24dp below the top.
    val ys = points.map { (_, value) -> size.height - 22.dp.toPx() - ((value / maxY).toFloat() * (size.height - 46.dp.toPx())) }
    val path = Path().apply {
        points.indices.forEach { i -> if (i == 0) moveTo(xs[i], ys[i]) else lineTo(xs[i], ys[i]) }
    }
    drawPath(
        path, green,
        style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    points.forEachIndexed { i, (label, value) ->
        val x = xs[i]
        val y = ys[i]
        drawCircle(green, 3.5f.dp.toPx(), Offset(x, y))
        // Placeholder charts and the first point get no value label.
        if (!placeholder && i > 0) {
            val v = whole(value)
            val valueLayout = measurer.measure(
                text = v,
                style = TextStyle(color = green, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            )
            // The second-to-last value label moves 26dp to the left.
            val offset = if (i == points.lastIndex - 1) 26.dp.toPx() else 0f
            // Clamped so the label stays inside the canvas horizontally and never above its top
            // edge.
            val labelX = (x - offset - valueLayout.size.width / 2f).coerceIn(0f, size.width - valueLayout.size.width)
            val labelY = (y - 12.dp.toPx() - valueLayout.size.height / 2f).coerceAtLeast(0f)
            drawText(valueLayout, topLeft = Offset(labelX, labelY))
        }
        val labelLayout = measurer.measure(
            text = label,
            style = TextStyle(color = muted, fontSize = 9.sp),
        )
        // Axis labels are centred under their point and sit on the bottom edge.
        drawText(labelLayout, topLeft = Offset(x - labelLayout.size.width / 2f, size.height - labelLayout.size.height))
    }
}
