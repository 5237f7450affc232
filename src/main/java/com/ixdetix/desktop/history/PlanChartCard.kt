/*
 * Draws one quit plan as a stepped target line, a dashed vertical at today, and a dot for each
 * logged day from the plan start up to today. Logged entries are read from the app model before
 * the Canvas runs. Inside the Canvas, one local point function maps a day index and a value to
 * pixels, and the line, the marker and the dots all go through it. Below the chart, shortDate
 * formats the start and quit dates.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.time.LocalDate
import kotlin.math.max

/**
 * A compact chart for one quit plan: the gentle decline to zero, a dashed
 * line marking today, and a dot per day you logged, warm when you went over.
 */
@Composable
fun PlanChart(
    appModel: AppModel,
    plan: QuitPlan,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 150.dp,
) {
    val today = appModel.todayKey()
    val total = plan.totalDays
    // Clamped to total so the today marker and the dots stay within the chart width; e.g. total 30
    // and 40 days elapsed gives 30. A negative value makes the range below empty, so no dots are
    // gathered.
    val elapsed = minOf(total, plan.elapsedDays(today))
    // At least 1 keeps the later division by top nonzero, and the 1.3 factor leaves headroom above
    // the start level; e.g. a start of 20 per day gives top 26.
    val top = max(1.0, plan.startCigarettesPerDay) * 1.3
    // Logged days are gathered up front so the draw block only draws.
    val logged = (0..elapsed).mapNotNull { i ->
        val day = DayKeyService.addingDays(i, plan.startDay)
        val (count, isLogged) = appModel.historyEntry(day)
        // A day counts as over only when the count beats the target by more than half; with target
        // 10, a count of 11 is over (11 > 10.5) and a count of 10 is not.
        if (!isLogged) null else Triple(i, count, count > plan.target(day) + 0.5)
    }

    val accent = Theme.accent
    val warm = Theme.warm
    val ink = Theme.textPrimary

    // The chart, with the start and quit dates beneath it.
    Column(modifier = modifier) {
        Canvas(
            modifier = Modifier.fillMaxWidth().height(height)
                .semantics { contentDescription = description },
        ) {
            val w = size.width
            val h = size.height
            fun point(i: Int, value: Double): Offset {
                // The divisor is at least 1, so a zero-day plan still maps every index to x 0.
                val x = w * i / max(1, total)
                // Values above top are capped at the upper edge, and zero sits on the bottom edge;
                // e.g. h 150, top 26 and value 13 give y 75.
                val y = (h - h * (minOf(value, top) / top)).toFloat()
                return Offset(x, y)
            }
            // The staircase target line.
            val path = Path()
            var lastY = 0f
            for (i in 0..total) {
                val day = DayKeyService.addingDays(i, plan.startDay)
                val p = point(i, plan.target(day))
                if (i == 0) {
                    path.moveTo(p.x, p.y)
                } else {
                    // Each day first runs level at the previous day's height and then moves
                    // vertically to its own, so target changes appear as steps rather than slopes.
                    path.lineTo(p.x, lastY)
                    path.lineTo(p.x, p.y)
                }
                lastY = p.y
            }
            drawPath(
                path,
                color = accent.copy(alpha = 0.55f),
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
            )
            // Today's marker.
            val todayX = w * elapsed / max(1, total)
            // Uses the same x scaling as point, so the marker lines up with the dot for today's
            // index.
            drawLine(
                color = ink.copy(alpha = 0.55f),
                start = Offset(todayX, 0f),
                end = Offset(todayX, h),
                strokeWidth = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
            // What you actually logged: over the target warm, holding under it
            // accent.
            for ((i, count, over) in logged) {
                drawCircle(
                    color = if (over) warm else accent,
                    radius = 4.dp.toPx(),
                    center = point(i, count),
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(
                text = shortDate(plan.startDay),
                color = Theme.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = t("Quit day %1\$s", shortDate(plan.endDay)),
                color = Theme.accentInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * LocalDate.parse expects ISO yyyy-MM-dd text; any Throwable during parsing or formatting returns
 * the raw key value instead.
 */
fun shortDate(day: DayKey): String =
    try {
        LocalDate.parse(day.value).format(L10n.dateFormatter(t("MMM d")))
    } catch (e: Throwable) {
        day.value
    }

/**
 * Only delegates to shortDate.
 */
fun shortDateOf(day: DayKey): String = shortDate(day)
