/*
 * Builds the walk-down plan card, the steps/days card and a one-line plan summary for the history
 * screen. cardPlan chooses which plan to show, and steps splits that plan into seven-day steps,
 * each with its rounded target. planSummaryLine finds the current step from the elapsed days and
 * passes it to description, which sets today's count against today's limit and adds the next
 * step's limit. standing and averageInStep judge the current step's logged days against that
 * step's limit. The allowsQuitPlan capability decides both which plan appears and which tab can
 * show.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.t

import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/** Days per walk-down step. */
private const val STEP_DAYS = 7

/** The plan the card shows.
 *
 *  The visible plan is used when there is one. Without planning access,
 *  the stored plan stands in, or else a preview of the default length
 *  starting today. With planning access but no visible plan, there is none. */
private fun cardPlan(appModel: AppModel): QuitPlan? =
    appModel.visibleQuitPlan ?: if (appModel.capabilities.allowsQuitPlan) {
        // With planning access but no visible plan, the card gets null, not the stored plan or a
        // preview.
        null
    } else {
        // A preview is built only when there is no stored plan, using the default length counted
        // from today.
        appModel.quitPlan ?: run {
            val today: com.ixdetix.domain.DayKey = appModel.todayKey()
            appModel.previewQuitPlan(PlanLength.DEFAULT.days(today))
        }
    }

/** The plan in weeks. */
private fun steps(plan: QuitPlan): List<PlanStep> {
    // Example: 30 total days gives 30 / 7 ≈ 4.29, which ceil turns into 5 steps; coerceAtLeast
    // keeps at least one step when totalDays is 0.
    val count = ceil((plan.totalDays.toDouble() / STEP_DAYS)).toInt().coerceAtLeast(1)
    return (0..(count - 1)).map {
        val start: DayKey = com.ixdetix.domain.DayKeyService.addingDays((it * STEP_DAYS), plan.startDay)
        // The end is capped at totalDays, so a 30-day plan's fifth step runs from day 28 to day
        // 29, only two days.
        val end: DayKey = com.ixdetix.domain.DayKeyService.addingDays((min(it * STEP_DAYS + STEP_DAYS, plan.totalDays) - 1), plan.startDay)
        // A step's limit is the plan's target on the step's first day, not an average over the
        // step.
        PlanStep(it, start, end, plan.target(start).roundToInt())
    }
}

/** "Step N" followed by the step's date range; the end date drops its
 *  month when both dates fall in the same month. */
private fun stepRange(step: PlanStep): String {
    // LocalDate.parse needs the DayKey value to be an ISO date text.
    val startDate = LocalDate.parse(step.start.value)
    val endDate = LocalDate.parse(step.end.value)
    val first = shortDate(step.start)
    // Comparing only the month is enough because a step spans at most six days, so the same month
    // also means the same year.
    val second = if (startDate.month == endDate.month) endDate.dayOfMonth.toString() else shortDate(step.end)
    // Non-breaking spaces keep the range on one line.
    return t("Step %1\$d", step.index + 1) + " " + t("%1\$s to %2\$s", first, second).replace(' ', '\u00a0')
}

/** The walk-down plan card. */
@Composable
fun WalkDownPlanCard(
    appModel: AppModel,
    title: String,
    onOpenPlan: () -> Unit,
    accent: String? = null,
    modifier: Modifier = Modifier,
) {
    val isPaid: Boolean = appModel.capabilities.allowsQuitPlan
    val plan: QuitPlan? = cardPlan(appModel)
    Card(modifier) { walkDownPlanCardContent(title, accent, plan, onOpenPlan, appModel, isPaid, this) }
}

// The plan's headline numbers as one stat row.

@Composable
private fun PlanNumbers(cells: List<StatCell>) {
    StatRow(cells, 26)
}

/**
 * A pill-shaped label: good uses the accent colours, otherwise warm, and the background is the
 * same hue at 16% opacity.
 */
@Composable
private fun Chip(text: String, good: Boolean) {
    Text(
        text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        color = if (good) Theme.accentInk else Theme.warm,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background((if (good) Theme.accent else Theme.warm).copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** One line about the plan: today's count against today's limit, plus
 *  the next step's daily limit when there is a next step. */
fun planSummaryLine(appModel: AppModel, plan: QuitPlan): String {
    val stepList: List<PlanStep> = steps(plan)
    // Example: 30 elapsed days gives step 4; 40 elapsed days gives 5, clamped to 4 when the plan
    // has five steps.
    val current = min((plan.elapsedDays(appModel.todayKey()) / STEP_DAYS), (stepList.size - 1))
    return description(appModel, plan, stepList, current)
}

private fun description(
    appModel: AppModel,
    plan: QuitPlan,
    stepList: List<PlanStep>,
    current: Int,
): String {
    // The limit is the plan's target for today, rounded.
    val today: com.ixdetix.domain.DayKey = appModel.todayKey()
    // This is today's target, so it can differ from the current step's limit, which is fixed at
    // the step's start.
    val limit: Int = plan.target(today).roundToInt()
    // The pair holds the day's count and whether the day was logged at all.
    val (intensiveness, hasEntry) = appModel.historyEntry(today)
    var s: String
    // Habits other than cigarettes read "used"; cigarettes read "smoked".
    if (hasEntry && appModel.leadingHabit != com.ixdetix.domain.Habit.CIGARETTES) {
        s = t("Today: %1\$d used, limit %2\$d.", intensiveness.roundToInt(), limit)
    } else if (hasEntry) {
        s = t("Today: %1\$d smoked, limit %2\$d.", intensiveness.roundToInt(), limit)
    } else {
        s = t("Today: limit %1\$d.", limit)
    }
    // On the last step there is no next step, so the line ends after today's part.
    stepList.getOrNull(current + 1)?.let {
        val nextStep = t("Next step: %1\$d a day from %2\$s.", it.limit, shortDate(it.start))
        // A date ending in a period would otherwise double the full stop.
        s = s + " " + (if (nextStep.endsWith("..")) nextStep.dropLast(1) else nextStep)
    }
    return s
}

/** How the logged days of the current step compare with its limit, or
 *  null when nothing has been logged in that step yet. */
private fun standing(
    appModel: AppModel,
    plan: QuitPlan,
    stepList: List<PlanStep>,
    current: Int,
): String? {
    // A step with no logged days so far yields null rather than a verdict.
    val avg = averageInStep(appModel, stepList[current]) ?: return null
    val limit = stepList[current].limit
    return when {
        // The 0.05 band sets "On plan": with limit 10, 9.9 is ahead, 9.96 or 10.04 is on plan, and
        // 10.06 is above.
        avg < limit - 0.05 -> t("Ahead of plan")
        avg <= limit + 0.05 -> t("On plan")
        else -> t("A little above plan")
    }
}

/** The average count over the step's logged days up to today, or null
 *  when none of them is logged. */
private fun averageInStep(appModel: AppModel, step: PlanStep): Double? {
    val today: DayKey = appModel.todayKey()
    var sum = 0.0
    var n = 0
    var day: DayKey = step.start
    // Walks one day at a time and stops at the step's end or at today, whichever comes first, so
    // future days never count.
    while (day <= step.end && day <= today) {
        val (count, logged) = appModel.historyEntry(day)
        if (logged) {
            sum += count
            n++
        }
        day = DayKeyService.addingDays(1, day)
    }
    // Example: logged days of 8 and 10 give 18 / 2 = 9.0.
    return if (n == 0) null else sum / n
}

/** The steps/days card. Without planning access only the day view shows. */
@Composable
fun StepsAndDaysCard(
    appModel: AppModel,
    onEditDay: (DayKey) -> Unit,
    areaHeight: Dp = 440.dp,
) {
    val isPaid: Boolean = appModel.capabilities.allowsQuitPlan
    // The remembered tab survives recomposition and starts on STEP.
    var tabState = remember { mutableStateOf(ProgressTab.STEP) }
    // Without planning access the day view is forced, though tabState keeps its own value.
    val shown = if (isPaid) tabState.value else ProgressTab.DAY
    // Only the visible plan is passed here; unlike the walk-down card, there is no stored-plan or
    // preview fallback.
    val plan = appModel.visibleQuitPlan
    Card { stepsAndDaysCardBody(areaHeight, shown, isPaid, tabState, appModel, plan, onEditDay, this) }
}
