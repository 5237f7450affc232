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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.previewBlur
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.Habit
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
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
    Card(modifier) { walkDownPlanCardContent(title, accent, plan, onOpenPlan, appModel, isPaid) }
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
    val (todayCount, hasEntry) = appModel.historyEntry(today)
    var s: String
    // Habits other than cigarettes read "used"; cigarettes read "smoked".
    if (hasEntry && appModel.leadingHabit != com.ixdetix.domain.Habit.CIGARETTES) {
        s = t("Today: %1\$d used, limit %2\$d.", todayCount.roundToInt(), limit)
    } else if (hasEntry) {
        s = t("Today: %1\$d smoked, limit %2\$d.", todayCount.roundToInt(), limit)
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
    Card { stepsAndDaysCardBody(areaHeight, shown, isPaid, tabState, appModel, plan, onEditDay) }
}

/*
 * Builds the Compose cards for the plan history view. DaysCard reads the paid capability and plan
 * state from AppModel. Unpaid users see an upgrade prompt, while paid users see a scrollable list
 * of day rows, and a click on a row is reported through onEditDay as a DayKey. CardTitle gives the
 * cards a shared heading style, and Segment draws one selectable, optionally disabled tab of a
 * segmented control.
 */
/**
 * Card heading that spans the full width in left-aligned semibold serif, passing FitWords a 20sp
 * size with a 12sp minimum.
 */
@Composable
private fun CardTitle(
    text: String,
) {
    FitWords(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 20.sp,
        color = Theme.textPrimary,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Start,
        floor = 12.sp,
        fontFamily = Theme.displaySerif,
    )
}

@Composable
fun StepsCard(
    appModel: AppModel,
    onOpenPlan: () -> Unit,
    modifier: Modifier = Modifier,
    areaHeight: Dp = 520.dp,
) {
    // Read once so the whole card follows a single value during this composition.
    val isPaid = appModel.capabilities.allowsQuitPlan
    Card(modifier = modifier) {
        CardTitle(t("Step by step"))
        if (isPaid) {
            // The fixed areaHeight plus vertical scroll keeps a long plan inside the card instead
            // of stretching it.
            Column(Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight).verticalScroll(rememberScrollState())) {
                StepTable(appModel, appModel.visibleQuitPlan)
            }
        } else {
            // Same height as the paid branch, so the card keeps its size whichever branch runs;
            // the Box stacks the overlay on the table.
            Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight)) {
                // Only this column is blurred, so the overlay drawn after it stays sharp.
                Column(Modifier.previewBlur(12.dp).fillMaxWidth()) {
                    StepTable(appModel, cardPlan(appModel))
                }
                // Drawn after the column, so it sits above it in the Box; its button only calls
                // onOpenPlan.
                PreviewOverlay {
                    TextButton(onClick = onOpenPlan) {
                        Text(t("Your full, day-by-day schedule — exactly the amount to take and when."))
                    }
                }
            }
        }
    }
}

@Composable
fun DaysCard(
    appModel: AppModel,
    onEditDay: (DayKey) -> Unit,
    modifier: Modifier = Modifier,
    areaHeight: Dp = 520.dp,
) {
    val isPaid = appModel.capabilities.allowsQuitPlan
    Card(modifier = modifier) { DaysCardContent(areaHeight, appModel, isPaid, onEditDay) }
}

@Composable
private fun Segment(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before the background so the fill takes the 9dp rounded shape. The click
    // handler is attached only when the tab is enabled, and a disabled tab is drawn at 45% alpha.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) Theme.cardBackground else Color.Transparent)
            .then(
                if (enabled) {
                    // Role.Tab exposes the segment to accessibility services as a tab.
                    Modifier.clickable(role = Role.Tab, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .alpha(if (enabled) 1f else 0.45f)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A selected label uses the accent ink colour, and an unselected one uses the secondary
        // text colour.
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (selected) Theme.accentInk else Theme.textSecondary,
        )
    }
}


/*
 * Renders the walk-down plan as a table. With no plan it shows only a hint. Otherwise it builds
 * the step list, finds which step today falls in, and draws a header, one row per step and a
 * closing quit-day row. The current step index drives each row: it decides whether the row gets an
 * average and which status pill it shows.
 */
// Step table of the walk-down plan: a header, one row per step, and the quit-day goal row.
@Composable
private fun StepTable(
    appModel: AppModel,
    plan: QuitPlan?,
) {
    // A missing plan shows the hint and returns early, so nothing below ever runs without a plan.
    if (plan == null) {
        Text(
            t("Make a plan on this screen and each step shows up here."),
            color = Theme.textSecondary,
            fontSize = 14.sp,
        )
        return
    }

    // Keyed on plan, the step list is rebuilt only when the plan changes, not on every
    // recomposition.
    val stepList = remember(plan) { steps(plan) }
    // Worked example for the week division below: with three steps, day 15 gives step 2, and day
    // 30 gives 4, which is capped to 2.
    val today = appModel.todayKey()
    // Each step lasts a week; past the last step stays on the last one.
    val current = minOf(plan.elapsedDays(today) / STEP_DAYS, stepList.size - 1)

    Text(
        t("Limit and your daily average"),
        color = Theme.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // These header weights match the weights of the cells in every row below, so the columns
        // line up.
        listOf(t("STEP") to 0.50f, t("LIMIT") to 0.17f, t("AVG") to 0.15f).forEach { (h, w) ->
            Text(
                h,
                modifier = Modifier.weight(w),
                color = Theme.textSecondary,
                fontSize = 11.sp,
                letterSpacing = labelTracking(1.2f),
            )
        }
        Box(modifier = Modifier.weight(0.20f))
    }

    stepList.forEach { step ->
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        // Only the current and past steps get an average; future steps show "-" in the AVG column.
        val avg =
            if (step.index <= current) averageInStep(appModel, step) else null
        // The second value is handed to Pill: true for Over, false for Next, null otherwise. The
        // current step is checked first, so it reads "Now" even if its average is over the limit.
        val status: Pair<String, Boolean?> =
            when {
                step.index == current -> t("Now") to null
                step.index > current -> t("Next") to false
                // The 0.05 margin means a limit of 3 with an average of 3.04 reads Under, while
                // 3.06 reads Over.
                avg != null && avg > step.limit + 0.05 -> t("Over") to true
                else -> t("Under") to null
            }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stepRange(step), modifier = Modifier.weight(0.50f), color = Theme.textPrimary, fontSize = 14.sp)
            Text(
                step.limit.toString(),
                modifier = Modifier.weight(0.17f),
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // The average is shown with one decimal in L10n.locale, so the decimal separator
            // follows the app's locale.
            Text(
                avg?.let { "%.1f".format(L10n.locale, it) } ?: "-",
                modifier = Modifier.weight(0.15f),
                color = Theme.textSecondary,
                fontSize = 14.sp,
            )
            Box(modifier = Modifier.weight(0.20f), contentAlignment = Alignment.TopStart) {
                Pill(status.first, status.second)
            }
        }
    }

    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
    // The closing row is fixed: a limit of 0, no average and a Goal pill, dated by plan.endDay.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            t("Quit day %1\$s", shortDate(plan.endDay)),
            modifier = Modifier.weight(0.50f),
            color = Theme.textPrimary,
            fontSize = 14.sp,
        )
        Text(
            "0",
            modifier = Modifier.weight(0.17f),
            color = Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("-", modifier = Modifier.weight(0.15f), color = Theme.textSecondary, fontSize = 14.sp)
        Box(modifier = Modifier.weight(0.20f), contentAlignment = Alignment.TopStart) {
            Pill(t("Goal"), null)
        }
    }
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
    Text(
        t("Scroll inside this box"),
        color = Theme.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 0.dp, top = 12.dp),
    )
}


/*
 * Renders the history list of logged days, newest first, as clickable rows that hand the chosen
 * day to the caller's edit callback. Each row shows the day's date and its count. When the user
 * has paid and a quit plan exists, days on or after the plan's start show the count against that
 * day's target, with a colour-coded Pill. Other days show just the count, worded for the leading
 * habit. Pill takes a nullable Boolean so that one argument can pick one of three inks.
 */
/** A quiet ink pill: over = warm, on-limit = neutral, under = accent. */
@Composable
private fun Pill(text: String, over: Boolean?) {
    val ink = when (over) { true -> Theme.warm; false -> Theme.textSecondary; null -> Theme.accentInk }
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(ink.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

// region Day list

@Composable
private fun DayList(appModel: AppModel, plan: QuitPlan?, isPaid: Boolean, onEditDay: (DayKey) -> Unit) {
    val today = appModel.todayKey()
    val dayFmt = t("EEE MMM d")
    // historyDays is reversed so the newest day comes first, and only days whose historyEntry flag
    // (second) is true are kept. historyEntry is called again per row to read the count.
    val days = appModel.historyDays().asReversed().filter { appModel.historyEntry(it).second }

    val heading = if (isPaid && plan != null) t("Each day against the limit") else t("What you logged")
    Text(heading, Modifier.padding(bottom = 6.dp), color = Theme.textSecondary, fontSize = 13.sp)

    // The heading is still drawn above this message when the list is empty.
    if (days.isEmpty()) Text(t("Your days show up here once you check in."),
        Modifier.padding(vertical = 8.dp), color = Theme.textSecondary, fontSize = 14.sp)

    for (day in days) {
        val entry = appModel.historyEntry(day)
        val count = entry.first
        // If the day's value does not parse as an ISO date, the raw value is shown instead of
        // throwing.
        val label = runCatching { LocalDate.parse(day.value).format(L10n.dateFormatter(dayFmt)) }.getOrElse { day.value }
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))

        Row(
            Modifier.fillMaxWidth()
                .clickable(
                    onClickLabel = t("Opens the day"),
                    role = Role.Button,
                    onClick = remember(onEditDay, day) {
                        {
                            // The click lambda is remembered per onEditDay and day, so
                            // recomposition reuses it until either changes.
                            Stats.tap("history", "day_row")
                            onEditDay(day)
                        }
                    },
                )
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = Theme.accentInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)

            // Days before the plan's start have no target and fall through to the plain count. A
            // fractional target such as 4.6 rounds to 5.
            val dayTarget: Int? = if (isPaid && plan != null && day >= plan.startDay) plan.target(day).roundToInt() else null
            if (dayTarget != null) {
                // The count is rounded the same way as the target, so 4.5 becomes 5 and matches a
                // target of 5 as "On limit".
                val used = count.roundToInt()
                Text(t("%1\$d of %2\$d", used, dayTarget),
                    Modifier.padding(end = 12.dp), color = Theme.textPrimary, fontSize = 14.sp)
                when {
                    used > dayTarget -> Pill(t("Over"), true)
                    used == dayTarget -> Pill(t("On limit"), false)
                    else -> Pill(t("Under"), null)
                }
            } else {
                // Only cigarettes get the "smoked" wording; every other habit says "used".
                val used = if (appModel.leadingHabit == Habit.CIGARETTES) {
                    t("%1\$s smoked", Format.count(count))
                } else {
                    t("%1\$s used", Format.count(count))
                }
                Text(used, color = Theme.textPrimary, fontSize = 14.sp)
            }
        }
    }
}

// endregion


/*
 * Builds the body of a quit-plan card and a pill that opens the plan. The card stacks a blurb, a
 * chart and a footer row with an optional standing chip and a step counter. The blurb and the
 * chart both take their text from description, which is called twice.
 */
@Composable
private fun walkDownPlanCardContent(appModel: AppModel, plan: QuitPlan, stepList: List<PlanStep>, current: Int, standing: String?) {
    // no fixed height — the card sizes to its content
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The blurb; its last two words are joined by a non-breaking space
        // so the final line never holds a single word.
        val d = description(appModel, plan, stepList, current)
        val lead = d.lastIndexOf(' ')
        Text(
            if (lead > 0) d.replaceRange(lead, lead + 1, "\u00A0") else d,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            color = Theme.textSecondary, fontSize = 13.sp,
        )
        // The chart receives a fresh, unjoined description rather than d.
        PlanChart(appModel, plan, description(appModel, plan, stepList, current))
        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip appears only when standing is non-null; "A little above plan" is drawn warm.
            standing?.let { Chip(it, good = it != t("A little above plan")) }
            // current is zero-based, so current 0 with five steps shows "Step 1 of 5".
            Text(t("Step %1\$d of %2\$d", current + 1, stepList.size), color = Theme.textSecondary, fontSize = 13.sp)
        }
    }
}

/** The card's body: the title, then a prompt when there is no plan, otherwise the plan's blurb,
 *  chart and step, blurred under the see-plan pill without planning access. */
@Composable
private fun ColumnScope.walkDownPlanCardContent(
    title: String,
    accent: String?,
    plan: QuitPlan?,
    onOpenPlan: () -> Unit,
    appModel: AppModel,
    isPaid: Boolean,
) {
    FitWords(
        title,
        Modifier.fillMaxWidth(),
        20.sp,
        Theme.textPrimary,
        FontWeight.SemiBold,
        textAlign = TextAlign.Start,
        floor = 12.sp,
        fontFamily = Theme.displaySerif,
        accent = accent,
    )
    if (plan == null) {
        Text(
            t("Walk down to zero at a pace you pick. You choose the length, and the app holds the schedule."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        )
        PrimaryButton(t("Make a plan"), onClick = onOpenPlan)
        return
    }
    val stepList = remember(plan) { steps(plan) }
    val current = min(plan.elapsedDays(appModel.todayKey()) / STEP_DAYS, stepList.size - 1)
    val standing = standing(appModel, plan, stepList, current)
    if (isPaid) {
        walkDownPlanCardContent(appModel, plan, stepList, current, standing)
    } else {
        Box(Modifier.fillMaxWidth()) {
            Column(Modifier.previewBlur(12.dp)) { walkDownPlanCardContent(appModel, plan, stepList, current, standing) }
            PreviewOverlay { seePlanPill(onOpenPlan) }
        }
    }
}

@Composable
private fun seePlanPill(onOpenPlan: () -> Unit) {
    PreviewPill(t("See your plan"), "see_plan", onOpenPlan)
}


// Card content of the steps-and-days card: a two-segment switch, then a scrolling area
// of fixed height that shows either the step table or the day list.
@Composable
private fun ColumnScope.stepsAndDaysCardBody(
    areaHeight: Dp,
    shown: ProgressTab,
    isPaid: Boolean,
    tabState: MutableState<ProgressTab>,
    appModel: AppModel,
    plan: QuitPlan?,
    onEditDay: (DayKey) -> Unit,
) {
    // Track behind the two segments: full width, clipped to 12 dp rounded corners, tinted with the
    // divider colour at 45% opacity, and padded 4 dp so the segments sit inset from its edge.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.divider.copy(alpha = 0.45f)).padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Enabled only when isPaid, while the day segment is always enabled. Both segments take
        // weight 1f, so they split the row evenly. A tap logs a Stats event first and then writes
        // tabState.
        Segment(
            label = t("Step by step"), selected = shown == ProgressTab.STEP, enabled = isPaid,
            modifier = Modifier.weight(1f), onClick = { Stats.tap("history", "steps_tab"); tabState.value = ProgressTab.STEP },
        )
        // The segment writes tabState but is drawn from the shown parameter, so the caller must
        // pass the new value back in as shown before the selection moves.
        Segment(
            label = t("Every day"), selected = shown == ProgressTab.DAY, enabled = true,
            modifier = Modifier.weight(1f), onClick = { Stats.tap("history", "days_tab"); tabState.value = ProgressTab.DAY },
        )
    }
    // Area height is fixed by areaHeight, so taller content scrolls inside it. The scroll state is
    // remembered at this one call site for both branches.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).height(areaHeight).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any value of shown other than STEP falls through to the day list. Only the day list
        // receives isPaid and onEditDay.
        if (shown == ProgressTab.STEP) StepTable(appModel, plan) else DayList(appModel, plan, isPaid, onEditDay)
    }
}

/**
 * Passes a translated label, the "see_plan" key and the callback to PreviewPill unchanged, keeping
 * no state of its own.
 */
@Composable
private fun stepsCardSeePlan(onOpenPlan: () -> Unit) {
    PreviewPill(t("See your plan"), "see_plan", onOpenPlan)
}


/*
 * Draws the "every day" card body: a translated title, then a column of fixed height that scrolls
 * and holds the day list of the plan the app model currently shows, with day edits handed up
 * through the callback.
 */
// Body of the "every day" card: a title followed by the day list of the visible plan.
@Composable
private fun ColumnScope.DaysCardContent(
    areaHeight: Dp,
    appModel: AppModel,
    isPaid: Boolean,
    onEditDay: (DayKey) -> Unit,
) {
    // The list scrolls inside a fixed-height region.
    CardTitle(t("Every day"))
    // The height is set before verticalScroll, so the scroll area is capped at areaHeight, and the
    // remembered scroll state keeps its position across recompositions.
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The plan is read from the model on each recomposition, and isPaid and onEditDay pass
        // through unchanged.
        DayList(appModel = appModel, plan = appModel.visibleQuitPlan, isPaid = isPaid, onEditDay = onEditDay)
    }
}


/*
 * Holds one numbered plan step, its start and end DayKey and its limit.
 */
private data class PlanStep(val index: Int, val start: DayKey, val end: DayKey, val limit: Int)


/*
 * Names two choices, STEP and DAY, and is visible only within this file.
 */
private enum class ProgressTab { STEP, DAY }
