/*
 * Builds the onboarding screen where the user answers years smoking, age and sex, and then sees a
 * lifetime goal. The draft helpers decide completeness and which answer is active next, always in
 * the order years, age, sex. WinnableTimeScreen keeps the active answer and a pending answer in
 * remembered Compose state. A launched effect hands each pending answer to commit after a short
 * pause. The goal text is recomputed on every recomposition and shows "--" until all three answers
 * exist.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.Sex
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

/** The guide‑green highlight used for guided‑tour targets in this flow. */
val GuideGreen = Color(0xFF34BE70)

private val ZeroGreen = Color(0xFF2E7D5B)

/**
 * A soft, thin glow for elements targeted by the guided tour in this flow.
 */
fun Modifier.guideGlow(on: Boolean, radius: Dp = 14.dp): Modifier =
    if (!on) this
    else this
        .shadow(elevation = 9.dp, shape = RoundedCornerShape(radius), ambientColor = GuideGreen, spotColor = GuideGreen)
        .border(width = 2.5.dp, color = GuideGreen.copy(alpha = 0.9f), shape = RoundedCornerShape(radius))

// ───────────────────────── state evaluation ─────────────────────────

fun OnboardingDraft.isAboutYouComplete(): Boolean =
    answeredYears && answeredAge && sex != null

/** The three about-you questions, in the order they are asked. */
enum class Answer { YEARS, AGE, SEX }

/**
 * Returns the first missing answer, so a draft with years answered but age unanswered yields AGE
 * even if sex is also missing; null means complete.
 */
fun OnboardingDraft.nextUnanswered(): Answer? = when {
    !answeredYears -> Answer.YEARS
    !answeredAge -> Answer.AGE
    sex == null -> Answer.SEX
    else -> null
}

fun yearsOnly(y: Int): String =
    p("%1\$d years", y)
fun monthsOnly(m: Int): String =
    p("%1\$d months", m)

private fun sexLabel(s: Sex): String = when (s) {
    // Any value other than MALE or FEMALE falls through to the "Not stated" label.
    Sex.MALE -> t("Male"); Sex.FEMALE -> t("Female"); else -> t("Not stated")
}

// ─── Time you can win ───────────────────────────────────────

@Composable
fun WinnableTimeScreen(draft: OnboardingDraft, name: String, photo: ImageBitmap?, onContinue: () -> Unit) {
    val lt = LocalSetupTrack.current
    // Computed once when the screen first composes; later moves between answers go through commit
    // rather than this initializer.
    val active = remember { mutableStateOf(draft.nextUnanswered()) }
    val pendingCommit = remember { mutableStateOf<Answer?>(null) }
    // Keys the effect together with pendingCommit, so bumping it restarts the delay even when the
    // same answer is posted again.
    val pendingTick = remember { mutableStateOf(0) }

    // Years smoking starts at 1 rather than 10 unless it has already been answered.
    remember {
        // Runs only on first composition, and only while the value still equals 10, so a
        // user-chosen 10 after answering is kept.
        if (!draft.answeredYears && draft.yearsSmoking == 10) draft.yearsSmoking = 1
    }

    // A pending answer is shown briefly, then committed and cleared.
    LaunchedEffect(pendingCommit.value, pendingTick.value) {
        val answer = pendingCommit.value ?: return@LaunchedEffect
        // If pendingCommit or pendingTick changes during this pause, the effect is cancelled and
        // restarted, so the earlier answer is not committed here.
        delay(1100)
        winnableTimeCommit(draft, active, answer)
        pendingCommit.value = null
    }

    // The forecast is only built once the draft is complete, because the profile needs all three
    // answers.
    val goalText = if (!draft.isAboutYouComplete()) "--" else {
        val choice = LifeTableChoiceDisplay.choiceFor(null)
        val years = ForecastCalculator(choice.table).lifetimeGoalYears(draft.makeProfile())
        Format.durationYears(years)
    }

    OnboardingScaffold(
        footer = { winnableTimeContinueButton(draft, onContinue) },
    ) {
        WinnableTimeContent(draft, goalText, photo, lt, name, active, pendingCommit, pendingTick)
    }
}

@Composable
private fun CellDivider() {
    Box(Modifier.padding(top = 14.dp).width(1.dp).height(46.dp).background(Theme.textSecondary.copy(alpha = 0.25f)))
}

/*
 * Draws one tappable answer cell for the onboarding setup screens: a small grey label, a bold
 * accent value and a thin underline that marks the active cell. The caller sets its size through
 * the modifier and supplies the click handler and active flag, while an optional draft lets the
 * "years" value expand into two lines.
 */
// One clickable answer: its label, its value and a bar underneath that is green while active.
@Composable
private fun AnswerCell(
    modifier: Modifier,
    label: String,
    value: String,
    active: Boolean,
    draft: OnboardingDraft? = null,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the top padding is also part of the click target.
    Column(
        modifier = modifier.clickable { onClick() }.padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Theme.textSecondary, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        // The minimum height keeps one-line and two-line values the same height, so underlines in
        // a row stay aligned.
        Box(Modifier.heightIn(min = 46.dp), contentAlignment = Alignment.Center) {
            // Both conditions must hold; with no draft, "years" is shown as literal text by the
            // else branch.
            if (draft != null && value == "years") {
                // The "years" value is shown as the draft's years and extra months on two lines.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        yearsOnly(draft.yearsSmoking),
                        color = Theme.accent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
                    )
                    Text(
                        monthsOnly(draft.extraMonths),
                        color = Theme.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
                    )
                }
            } else {
                Text(
                    value,
                    color = if (value == "--") Theme.textSecondary else Theme.accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The bar always takes its 3 dp, only turning transparent when inactive, so toggling
        // active never shifts the layout.
        Box(
            Modifier.fillMaxWidth().height(3.dp)
                .background(if (active) GuideGreen else Color.Transparent)
        )
    }
}

/*
 * Shows a generic scrollable picker that keeps three fixed-height rows visible, with a tinted band
 * marking the middle one. The list state starts on the passed selection, and a snap fling settles
 * scrolling onto row boundaries. A coroutine tied to the list state waits for each scroll to stop,
 * works out which item sits under the band from the first visible index and its pixel offset,
 * scrolls to it and hands that item to the caller.
 */
// Centered wheel picker (LazyColumn + snap fling, center row highlighted).
// Reports the picked item after each scroll settles.
@Composable
private fun <T> Wheel(items: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val rowH = 38.dp
    // If selected is not in items, indexOf gives -1 and the picker starts at the first item.
    val listState = rememberLazyListState(items.indexOf(selected).coerceAtLeast(0))
    // Kept in pixels so it can be compared with firstVisibleItemScrollOffset, which is also in
    // pixels.
    val rowPx = with(LocalDensity.current) { rowH.toPx() }

    // Skip the initial value, then react each time scrolling stops.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .drop(1)
            .filter { !it }
            .collect {
                // Round to the nearest row, snap it into the centre slot and report it.
                val first = listState.firstVisibleItemIndex
                // With rowPx 38, an offset of 25 passes half a row (19), so the next item counts
                // as centred; the size check keeps the last item from moving past the end.
                val centered = if (listState.firstVisibleItemScrollOffset > rowPx / 2
                    && first + 1 < items.size
                ) {
                    first + 1
                } else {
                    first
                }
                // A scroll that starts during the snap interrupts it; the wheel keeps listening and
                // reports again when that scroll settles.
                runCatching {
                    listState.animateScrollBy(
                        value = (centered - first) * rowPx - listState.firstVisibleItemScrollOffset
                    )
                }
                // Stops here when the wheel itself has left composition, so no item is reported.
                currentCoroutineContext().ensureActive()
                // getOrNull skips the callback when no item exists at that index, as with an empty
                // list.
                items.getOrNull(centered)?.let { onSelect(it) }
            }
    }

    // Three rows plus 12dp equals three rows plus the 6dp top and bottom padding, so the visible
    // area holds exactly three rows, for example 126dp when rowH is 38dp.
    Box(Modifier.fillMaxWidth().height(rowH * 3 + 12.dp).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // highlight band behind the centered row
        Box(
            Modifier.align(Alignment.Center).fillMaxWidth().height(rowH)
                .clip(RoundedCornerShape(10.dp))
                .background(Theme.accent.copy(alpha = 0.10f))
        )
        // Declared after the band so the rows draw over it.
        LazyColumn(
            state = listState,
            // rowH top padding centers the first item (scrollOffset 0 == selected)
            contentPadding = PaddingValues(vertical = rowH),
            flingBehavior = rememberSnapFlingBehavior(lazyListState = listState),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Every row is exactly rowH tall, which the index-from-offset arithmetic above depends
            // on.
            items(items) { item ->
                Box(Modifier.height(rowH).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(label(item), fontFamily = FontFamily.Monospace, fontSize = 15.sp)
                }
            }
        }
    }
}

/*
 * Draws an onboarding hero card as one stateless composable that stacks an accent fill, an
 * optional photo, a gradient scrim and two text blocks in a single Box, where each later child
 * paints over the earlier ones.
 */
/**
 * Rounded accent card with the trimmed [reason] as an italic serif headline at the top,
 * over an optional cropped [photo] and a dark gradient, and the [label] plus [timeText]
 * at the bottom left. The headline font gets smaller as the reason gets longer.
 */
@Composable
fun ReasonTimeHero(
    reason: String,
    timeText: String,
    photo: ImageBitmap?,
    modifier: Modifier,
    label: String = t("TIME YOU CAN WIN BACK"),
) {
    // Trimming first means leading and trailing whitespace is neither shown nor counted in the
    // length that picks the font size.
    val r = reason.trim()
    // Thresholds are inclusive: 14 characters gets 40.sp, 15 gets 30.sp, 31 gets 24.sp, and
    // anything past 60 gets 20.sp.
    val rSize = when {
        r.length <= 14 -> 40.sp
        r.length <= 30 -> 30.sp
        r.length <= 60 -> 24.sp
        else           -> 20.sp
    }
    // Clipping comes before the background, so the accent fill, photo and scrim all take the 24.dp
    // rounded corners.
    Box(modifier
        .clip(RoundedCornerShape(24.dp))
        .background(Theme.accent)) {
        // With a null photo the accent color shows through the gradient; Crop fills the card and
        // cuts off any overflow.
        photo?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // dark gradient so the text on top stays readable
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(.6f), Color.Transparent, Color.Black.copy(.65f)))))

        // The headline is capped at four lines even at 20.sp.
        Text(r, Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 14.dp),
            color = Color.White, fontSize = rSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center, maxLines = 4)
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Text(label, color = Color.White.copy(.9f), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
            // The time is kept to one line at a fixed 34.sp.
            Text(timeText, color = Color.White, fontSize = 34.sp, fontFamily = Theme.displaySerif, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/*
 * Builds the onboarding step that holds the savings and plan tabs. SavingsPlanScreen keeps which
 * tab is shown and passes the tab, a readiness flag and today's date down to the content and
 * footer. TabButton draws one cell of the tab strip and can tint itself green when guided.
 * chartHeight scales a chart's height to the window's height, and whole formats rounded money
 * amounts.
 */
// --- Savings & plan -------------------------------------------------------

// Onboarding step with a savings tab and a plan tab; the money step counts as done once a pack
// price is set and the pack size question has been answered.
@Composable
fun SavingsPlanScreen(
    draft: OnboardingDraft,
    currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    startOnPlanTab: Boolean = false,
    onContinue: () -> Unit,
) {
    val track = LocalSetupTrack.current
    // remember has no keys, so startOnPlanTab only picks the first tab; later changes to it do not
    // switch tabs.
    val tab = remember { mutableStateOf(if (startOnPlanTab) PlanTab.PLAN else PlanTab.SAVINGS) }
    // Both conditions must hold: a set price with an unanswered pack-size question still leaves
    // the step not ready.
    val moneyReady = draft.pricePerPack != null && draft.answeredPackSize
    // LocalDate.toString gives the ISO year-month-day form; the !! throws if DayKey rejects it.
    val today = DayKey(LocalDate.now().toString())!!
    OnboardingScaffold(
        true,
        footer = { SavingsPlanContinueButton(moneyReady, draft, onContinue) },
    ) {
        // The tab clicks write the chosen tab into the remembered state, which recomposes this
        // screen with the new tab.
        SavingsPlanContent(draft, moneyReady, currencyPicker, track, today, tab)
    }
}

// One cell of the savings/plan tab strip, drawn in Theme greyscale: the selected cell gets the
// card fill and semi-bold text.
@Composable
private fun TabButton(modifier: Modifier, title: String, on: Boolean, glow: Boolean, onClick: () -> Unit) {
    // Selected: card fill; guided but not selected: card fill tinted green; otherwise transparent.
    val bg = when {
        on -> Theme.cardBackground
        glow -> lerp(Theme.cardBackground, GuideGreen, 0.12f)   // the green-tinted inactive card
        else -> Color.Transparent
    }
    // clip comes before background and clickable, so the fill and the click area follow the
    // rounded shape; guideGlow comes before clip and is not cut by it.
    Box(
        modifier = modifier
            .heightIn(min = 38.dp)
            .guideGlow(on = glow, radius = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

/** The chart height for the current window: `full - shrink` when the window is 500dp tall or
 *  less, growing linearly to `full` at 914dp tall and above. */
@Composable
private fun chartHeight(full: Dp, shrink: Dp): Dp {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted to dp to match the thresholds below.
    val h = with(density) { windowInfo.containerSize.height.toDp() }
    // For a 707dp window, f = 207/414 = 0.5; with full 240dp and shrink 80dp the result is 240 -
    // 40 = 200dp.
    val f = ((h - 500.dp) / 414.dp).coerceIn(0f, 1f)
    return full - shrink * (1f - f)
}

// A money string for a value rounded to a whole amount.
private fun whole(v: Double): String = Format.money(kotlin.math.round(v), wholeUnits = true)

/*
 * Builds the Compose UI for the onboarding plan step. StepDot draws a round clickable symbol
 * marker. PlanTab reads the draft once, derives the price, choice flag, custom length, chart
 * targets, total days and optional quit day, and passes them with the Card's receiver into the
 * card body.
 */
// Round, tinted, clickable marker showing a single symbol.
@Composable
private fun StepDot(symbol: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the tint and the click area both follow the
    // circle rather than the 30dp square.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Theme.accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            symbol,
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Every value is recomputed from the draft and today on each recomposition, so editing the draft
 * updates the card.
 */
@Composable
private fun PlanTab(draft: OnboardingDraft, today: DayKey, track: (String) -> Unit) {
    val price = draft.pricePerPack
    val chosen = draft.choseSetupPlan
    val customDays = draft.customLength.days(today)
    // The chart targets depend on the daily cigarette count and on the custom length in days
    // counted from today.
    val targets = draft.plan.chartTargets(draft.cigarettesPerDay, customDays)
    val total = draft.planDays()
    // Quit day is only known when the plan has a fixed length.
    val quitDay = total?.let { DayKeyService.addingDays(it, today) }

    // The card's content is centred horizontally.
    Card(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Arguments are positional, so their order must match the parameter list. The last one is
        // the Card content's own receiver scope.
        PlanTabColumn(draft, quitDay, today, chosen, track, price, total, targets)
    }
}

/*
 * A composable edits a draft plan length and shows the quit-by date it leads to. It reads
 * draft.customLength once and gives the user three controls: minus and plus steppers, a
 * Days/Weeks/Months picker, and a read-only quit-by line. Each edit first reports an event through
 * track. It then writes a whole new PlanLength back to the draft through the length handlers,
 * which clamp the count to the unit's range.
 */
// Compact editor for the plan length: count stepper, unit picker and the quit-by date line.
@Composable
private fun CompactLengthEditor(draft: OnboardingDraft, today: DayKey, track: (String) -> Unit) {
    // The labels and all handlers use this one snapshot, so each handler computes its new value
    // from the length shown when it was composed.
    val len = draft.customLength
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The event is reported on every tap, even when clamping leaves the count unchanged.
            StepDot("-") { decrementLength(len, draft, track) }
            // The unit label is the enum name lowercased, unlike the translated picker titles.
            Text(
                "${len.count} ${len.unit.name.lowercase()}",
                color = Theme.textPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            StepDot("+") { incrementLength(len, draft, track) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Theme.textSecondary.copy(alpha = 0.1f)).padding(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list order sets the left-to-right order of the segments.
            for ((unit, title) in listOf(PlanLength.Unit.DAYS to t("Days"), PlanLength.Unit.WEEKS to t("Weeks"), PlanLength.Unit.MONTHS to t("Months"))) {
                val on = len.unit == unit
                Box(
                    modifier = Modifier.weight(1f).height(30.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) Theme.cardBackground else Color.Transparent)
                        // Tapping the segment that is already selected does nothing and reports no
                        // event; another unit converts the current length into it.
                        .clickable { switchToCustomUnit(on, track, unit, len, today, draft) },
                    contentAlignment = Alignment.Center,
                ) { Text(title, color = Theme.textPrimary, fontSize = 13.sp) }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(t("Quit by"), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // The date comes from len.quitByDay(today), so it follows any change to the count or
            // unit.
            Text(Format.mediumDate(len.quitByDay(today)), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/*
 * Holds the onboarding plan-setup pieces that turn a plan length into a display count and chart
 * saved money. Both chart composables read theme colours and remember a text measurer while
 * composing, then hand these with their data to separate drawing functions inside a Canvas. The
 * plan chart also stacks a two-label header above its canvas.
 */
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
        drawMoneyLine(points, green, placeholder, m, muted)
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
            drawPlanMoneyChart(money, targets, accent, m, muted, ink)
        }
    }
}

/*
 * Runs part of the onboarding flow. StayOnPlanScreen keeps its UI state in remembered MutableState
 * holders, moves a phase counter forward on a timer and hands everything to stayOnPlanContent
 * inside a BoxWithConstraints. The private helpers write the user's answers (years smoking, pack
 * price, custom plan length) into the shared OnboardingDraft and report each change through a
 * track callback. The small getters and setters read and write the MutableState holders that the
 * screens own.
 */
@Composable
fun StayOnPlanScreen(
    draft: OnboardingDraft,
    name: String,
    photo: ImageBitmap?,
    appIcon: ImageBitmap?,
    alertsOn: Boolean,
    onTurnOn: () -> Unit,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    alertsDenied: Boolean = false,
    loginSlot: @Composable () -> Unit = {},
) {
    // Remembered so the flag survives recomposition; it is passed to stayOnPlanContent, together
    // with answered.
    val showsSettingsHint = remember { mutableStateOf(false) }
    val answered = remember { mutableStateOf(false) }
    // Steps 0 -> 1 after 1.4 s, then 1 -> 2 after another 2.2 s.
    val phase = remember { mutableStateOf(0) }
    // Keyed on Unit, so the timer starts once when the screen enters composition. If the screen
    // leaves composition first, the coroutine is cancelled during a delay and phase stays where it
    // was.
    LaunchedEffect(Unit) {
        delay(1400)
        setPhase(phase, 1)
        delay(2200)
        phase.value = 2
    }

    // isBlank also catches names that are only whitespace, so those get the line without a name.
    val reminderLine = if (name.isBlank()) {
        t("How did today go? One tap keeps you on your plan.")
    } else {
        t("%1\$s, how did today go? One tap keeps you on your plan.", name)
    }
    // The target is 1 at phase 1 and also at phase 2, so the banner fades in at 1.4 s and stays
    // visible after the second step.
    val appear = animateFloatAsState(
        if (getPhase(phase) >= 1) 1f else 0f, label = "banner",
    )

    // The BoxWithConstraints scope is passed last so the content can size itself from the space it
    // is given.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        stayOnPlanBoxContent(
            alertsOn,
            onContinue,
            onMaybeLater,
            answered,
            alertsDenied,
            onTurnOn,
            showsSettingsHint,
            draft,
            loginSlot,
            photo,
            phase,
            appear,
            appIcon,
            reminderLine,
        )
    }
}

/** Stores the picked years and months (0 years and 0 months count as one month)
 *  and schedules a commit of the years answer. */
private fun winnableTimeChanged(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    pendingCommit: MutableState<Answer?>,
    pendingTick: MutableState<Int>,
    y: Int,
    m: Int,
) {
    draft.yearsSmoking = y
    // With y=0 and m=0, extraMonths becomes 1, so the stored total is never zero. With y=0 and
    // m=3, it stays 3.
    draft.extraMonths = if (y == 0 && m == 0) 1 else m
    track("years_smoking")
    pendingCommit.value = Answer.YEARS
    // The counter changes on every call, even when pendingCommit already holds YEARS, so repeated
    // picks still change state.
    pendingTick.value += 1
}

private fun winnableActive(active: MutableState<Answer?>): Answer? = active.value

private fun setWinnableActive(active: MutableState<Answer?>, answer: Answer?) {
    active.value = answer
}

private fun winnablePendingCommit(pendingCommit: MutableState<Answer?>): Answer? = pendingCommit.value

private fun setWinnablePendingCommit(pendingCommit: MutableState<Answer?>, answer: Answer?) {
    pendingCommit.value = answer
}

private fun winnablePendingTick(pendingTick: MutableState<Int>): Int = pendingTick.value

private fun setWinnablePendingTick(pendingTick: MutableState<Int>, value: Int) {
    pendingTick.value = value
}

/** Marks the answer as given and, when [advance] is set, moves on to the next
 *  unanswered question. */
private fun winnableTimeCommit(
    draft: OnboardingDraft,
    active: MutableState<Answer?>,
    a: Answer,
    advance: Boolean = true,
) {
    // SEX sets no flag here; the when lists every Answer, so adding a constant forces a decision.
    when (a) {
        Answer.AGE -> draft.answeredAge = true
        Answer.YEARS -> draft.answeredYears = true
        Answer.SEX -> Unit
    }
    // With advance false the answer is marked but the active question stays the same.
    if (advance) {
        setWinnableActive(active, draft.nextUnanswered())
    }
}

private fun savingsPlanTab(tab: MutableState<PlanTab>): PlanTab = tab.value

private fun setSavingsPlanTab(tab: MutableState<PlanTab>, value: PlanTab) {
    tab.value = value
}

/** Moves the pack price by [delta], never below zero, refreshes the price text
 *  and tracks the first price change once. */
private fun savingsTabNudge(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    priceText: MutableState<String>,
    priceCounted: MutableState<Boolean>,
    delta: Double,
) {
    // A null price counts as 0.0. For example, null with delta -0.5 gives max(0.0, -0.5) = 0.0,
    // and 8.0 with delta 0.25 gives 8.25.
    val next = maxOf(0.0, (draft.pricePerPack ?: 0.0) + delta)
    draft.pricePerPack = next
    priceText.value = Format.priceForEditing(next)
    // priceCounted stays true once set, so "price" is tracked at most once for each holder.
    if (!priceCounted.value) {
        priceCounted.value = true
        track("price")
    }
}

/** Money kept over the walk-down for the draft's smoking habits at the given price. */
private fun savingsTabKept(
    draft: OnboardingDraft,
    price: Double,
    days: Int?,
    through: Int,
): Double = MoneySaved.walkDownSavings(
    draft.cigarettesPerDay,
    price,
    draft.cigarettesPerPack,
    days,
    through,
)

private fun savingsTabPriceText(priceText: MutableState<String>): String = priceText.value

private fun setSavingsTabPriceText(priceText: MutableState<String>, value: String) {
    priceText.value = value
}

private fun savingsTabPriceCounted(priceCounted: MutableState<Boolean>): Boolean = priceCounted.value

private fun setSavingsTabPriceCounted(priceCounted: MutableState<Boolean>, value: Boolean) {
    priceCounted.value = value
}

/** Sets a custom plan length, clamped to the unit's range. */
private fun compactLengthEditorSet(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    value: Int,
    unit: PlanLength.Unit,
) {
    // coerceIn pins out-of-range values to the unit's range ends. A value below range.first is
    // stored as range.first.
    draft.customLength = PlanLength(
        value.coerceIn(unit.range.first, unit.range.last),
        unit,
    )
    track("custom_length")
}

/**
 * Reads the settings-hint flag that StayOnPlanScreen remembers.
 */
private fun stayOnPlanHintShown(showsSettingsHint: MutableState<Boolean>): Boolean = showsSettingsHint.value

/*
 * Thin getters and setters wrap Compose state so the screens read and write phase, answered, hint
 * and appear values through plain calls. Picker callbacks write into the shared OnboardingDraft,
 * report the changed field to track, and queue an Answer in pendingCommit while bumping
 * pendingTick. Label helpers turn picker values into year, month or plain-number text.
 */
// This file holds part of the onboarding screens: small state accessors for the
// stay-on-plan screen and the winnable-time screen, plus the continue button and
// the picker callbacks of the winnable-time screen.
private fun setShowsSettingsHint(showsSettingsHint: MutableState<Boolean>, value: Boolean) {
    showsSettingsHint.value = value
}

private fun getAnswered(answered: MutableState<Boolean>): Boolean = answered.value

private fun setAnswered(answered: MutableState<Boolean>, value: Boolean) {
    answered.value = value
}

private fun getPhase(phase: MutableState<Int>): Int = phase.value

private fun setPhase(phase: MutableState<Int>, value: Int) {
    phase.value = value
}

/**
 * appear is a read-only State, so it has a getter and no setter.
 */
private fun getAppear(appear: State<Float>): Float = appear.value

@Composable
private fun ColumnScope.winnableTimeContinueButton(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Only enabled once every "about you" field has been filled in.
    PrimaryButton(t("Create My Walk Down Plan"), enabled = draft.isAboutYouComplete(), onClick = onContinue)
}

private fun yearsLabel(y: Int) = yearsOnly(y)

/**
 * Both winnable-time callbacks hand the picked value and a stored draft field to
 * winnableTimeChanged, along with the same track and pending state.
 */
private fun winnableTimeExtraMonthsChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, m: Int) =
    winnableTimeChanged(draft, track, pendingCommit, pendingTick, draft.yearsSmoking, m)

private fun monthsLabel(m: Int) = monthsOnly(m)

private fun winnableTimeYearsSmokingChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, y: Int) =
    winnableTimeChanged(draft, track, pendingCommit, pendingTick, y, draft.extraMonths)

/**
 * Plain decimal text with no translation, unlike the year and month labels.
 */
private fun numberLabel(number: Int): String = number.toString()

// Stores the picked age, tracks it and queues the AGE answer for committing.
private fun ageChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, newValue: Int) {
    draft.age = newValue
    track("age")
    setWinnablePendingCommit(pendingCommit, Answer.AGE)
    // The tick changes on every call, so a second AGE commit differs even though pendingCommit
    // already holds AGE.
    setWinnablePendingTick(pendingTick, winnablePendingTick(pendingTick) + 1)
}

/*
 * Renders the body of an onboarding card that collects years smoking, age and sex, under a name
 * row that only displays the name. Three answer cells share one activeState. Tapping a cell clears
 * any pending commit, passes the answer being left to commitAnswer, then opens the tapped cell's
 * picker below the row. The when block draws the picker for the active answer: two wheels for
 * years and months, one wheel for age, or two sex buttons. Wheel picks go to the on…Picked
 * callbacks along with pendingCommitState and pendingTickState, so those callbacks and the cell
 * taps share one pending-commit state.
 */
/*
 * Body of the winnable-time card, with its answer cells, wheels and sex choices.
 * Members it uses that are declared elsewhere in the file:
 *   private fun AnswerCell(modifier: Modifier, label: String, value: String, active: Boolean, draft: OnboardingDraft? = null, onClick: () -> Unit)
 *   Wheel, CellDivider, sexLabel, commitAnswer, and the wheel callbacks
 *   yearsSmokingLabel, onYearsSmokingPicked, extraMonthsLabel, onExtraMonthsPicked,
 *   ageLabel, onAgePicked.
 */
@Composable
private fun ColumnScope.winnableTimeCardContent(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    name: String,
    activeState: MutableState<Answer?>,
    pendingCommitState: MutableState<Answer?>,
    pendingTickState: MutableState<Int>,
) {
    // One active answer cell at a time; only one picker is on screen.
    var active by activeState
    // Delegated so the cell handlers can clear pendingCommitState directly; the wheel callbacks
    // receive the state object itself instead.
    var pendingCommit by pendingCommitState

    // Name row.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(t("Name"), fontSize = 12.sp, color = Theme.textSecondary)
        Spacer(Modifier.width(8.dp))
        Text(name, color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))

    Row(Modifier.fillMaxWidth()) {
        // Shows the literal "years" once the years are answered or while this cell is open, and
        // "--" otherwise. Only this cell passes the draft to AnswerCell.
        AnswerCell(Modifier.weight(1f), t("Years smoking"), if (draft.answeredYears || active == Answer.YEARS) "years" else "--", active == Answer.YEARS, draft) {
            track("open_years_smoking")
            pendingCommit = null
            val leaving = active
            // The last argument is true only when the open cell is tapped again, and in that case
            // this handler does not reassign active. Leaving SEX never calls commitAnswer, because
            // a sex choice is written to the draft at once.
            if (leaving != null && leaving != Answer.SEX) winnableTimeCommit(draft, activeState, leaving, leaving == Answer.YEARS)
            if (leaving != Answer.YEARS) active = Answer.YEARS
        }
        CellDivider()
        AnswerCell(Modifier.weight(1f), t("Age"), if (draft.answeredAge) "${draft.age}" else "--", active == Answer.AGE) {
            track("open_age")
            pendingCommit = null
            val leaving = active
            // Same order as the years cell: clear the pending commit, commit the answer being
            // left, then switch to age unless age is already open.
            if (leaving != null && leaving != Answer.SEX) winnableTimeCommit(draft, activeState, leaving, leaving == Answer.AGE)
            if (leaving != Answer.AGE) active = Answer.AGE
        }
        CellDivider()
        AnswerCell(Modifier.weight(1f), t("Sex"), draft.sex?.let { sexLabel(it) } ?: "--", active == Answer.SEX) {
            track("open_sex")
            pendingCommit = null
            val leaving = active
            // The flag is always false here, and active is set unconditionally, so tapping the
            // open sex cell keeps it open.
            if (leaving != null && leaving != Answer.SEX) winnableTimeCommit(draft, activeState, leaving, false)
            active = Answer.SEX
        }
    }

    when (active) {
        Answer.YEARS -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The years wheel spans 0 to 70 and the months wheel 0 to 11, and each starts at
                // the draft's current value.
                Wheel((0..70).toList(), draft.yearsSmoking, { yearsLabel(it) }) { winnableTimeYearsSmokingChanged(draft, track, pendingCommitState, pendingTickState, it) }
            }
            Box(Modifier.width(1.dp).height(96.dp).background(Theme.textSecondary.copy(alpha = 0.25f)))
            Box(Modifier.weight(1f)) {
                Wheel((0..11).toList(), draft.extraMonths, { monthsLabel(it) }) { winnableTimeExtraMonthsChanged(draft, track, pendingCommitState, pendingTickState, it) }
            }
        }
        // Age picks are limited to 13 through 100 inclusive, starting at draft.age.
        Answer.AGE -> Wheel((13..100).toList(), draft.age, { numberLabel(it) }) { ageChanged(draft, track, pendingCommitState, pendingTickState, it) }
        Answer.SEX -> Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (s in listOf(Sex.MALE, Sex.FEMALE)) {
                val on = draft.sex == s
                // Tapping writes draft.sex immediately, with no commit step. The full accent fill
                // marks whichever option equals draft.sex, and the other option stays at 10%
                // alpha.
                Box(Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(16.dp)).background(if (on) Theme.accent else Theme.accent.copy(alpha = 0.1f)).clickable { draft.sex = s; track("sex") }, contentAlignment = Alignment.Center) {
                    Text(sexLabel(s), color = if (on) Theme.onAccent else Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // No cell is open, so no picker is drawn.
        null -> Unit
    }

    // The 4 dp gap appears only below an open picker, so a closed card ends right at the cell row.
    Spacer(Modifier.height(if (active == null) 0.dp else 4.dp))
}

/*
 * Builds pieces of the onboarding setup flow: rows for a lazy wheel list, a continue button, a
 * two-tab savings/plan switcher and a winnable-time card above a reason hero. The caller owns the
 * tab and answer state in MutableState holders, and these functions read and write it directly. A
 * tab click writes tabState, which picks which tab body is shown on the next recomposition.
 */
/**
 * This helper is not composable: it only registers one row of height rowH per item in the given
 * lazy list scope, so callers use it while building lazy list content.
 */
private fun <T> WheelItems(
    items: List<T>,
    rowH: Dp,
    label: (T) -> String,
    scope: LazyListScope,
) {
    scope.itemsIndexed(items) { _, item ->
        Box(Modifier.fillMaxWidth().height(rowH), contentAlignment = Alignment.Center) {
            BasicText(label(item))
        }
    }
}

@Composable
private fun ColumnScope.SavingsPlanContinueButton(
    moneyReady: Boolean,
    draft: OnboardingDraft,
    onContinue: () -> Unit,
) {
    // The button is enabled only when moneyReady and draft.choseSetupPlan are both true.
    PrimaryButton(t("Stay on Plan"), enabled = moneyReady && draft.choseSetupPlan, onClick = onContinue)
}

@Composable
private fun ColumnScope.SavingsPlanContent(
    draft: OnboardingDraft,
    moneyReady: Boolean,
    currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    track: (String) -> Unit,
    today: DayKey,
    tabState: MutableState<PlanTab>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.accent.copy(alpha = 0.1f))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The remember call is keyed only on track, so the same click lambda is reused across
        // recompositions until track changes.
        val onSavingsClick = remember(track) { {
            track("tab_savings")
            tabState.value = PlanTab.SAVINGS
        } }
        val savingsTitle = t("Savings")
        val savingsOn = tabState.value == PlanTab.SAVINGS
        TabButton(Modifier.weight(1f), savingsTitle, savingsOn, false, onSavingsClick)
        val onPlanClick = remember(track) { {
            track("tab_walk_down_plan")
            tabState.value = PlanTab.PLAN
        } }
        val planTitle = t("Walk Down Plan")
        val planOn = tabState.value == PlanTab.PLAN
        // The fourth argument is true only while money is ready, no setup plan has been chosen and
        // the savings tab is showing. For example, moneyReady true with choseSetupPlan false on
        // SAVINGS gives true, and switching to PLAN turns it false.
        TabButton(
            Modifier.weight(1f), planTitle, planOn,
            moneyReady && !draft.choseSetupPlan && tabState.value == PlanTab.SAVINGS,
            onPlanClick
        )
    }
    // Any tab value other than SAVINGS renders the plan tab.
    if (tabState.value == PlanTab.SAVINGS) {
        SavingsTab(draft, moneyReady, currencyPicker, track)
    } else {
        PlanTab(draft, today, track)
    }
}

@Composable
private fun ColumnScope.WinnableTimeContent(
    draft: OnboardingDraft,
    goalText: String,
    photo: ImageBitmap?,
    track: (String) -> Unit,
    name: String,
    active: MutableState<Answer?>,
    pendingCommit: MutableState<Answer?>,
    pendingTick: MutableState<Int>,
) {
    Card(Modifier.fillMaxWidth()) {
        // The body runs in the card's own scope, so it lays out inside the card.
        winnableTimeCardContent(
            draft, track, name, active, pendingCommit, pendingTick
        )
    }
    val reason = draft.reason
    val time = goalText
    val heroPhoto = photo
    val modifier = Modifier.fillMaxWidth()
    val answer = active.value
    // The hero is tallest while no answer cell is open
    val answerHeight = when (answer) {
        null -> null
        else -> when (answer.ordinal) {
            2 -> 330.dp
            else -> 300.dp
        }
    }
    ReasonTimeHero(
        reason, time, heroPhoto,
        modifier.height(chartHeight(answerHeight ?: 430.dp, 170.dp))
    )
}

/*
 * Onboarding row where the user enters a cigarette-pack price, either by typing or with step
 * buttons. Typed text lives in priceTextRef while the parsed number goes to draft.pricePerPack, so
 * both stay in step. priceCountedRef is a one-time flag that stops the "price" event being tracked
 * again on later edits.
 */
// Price input row of the savings tab: a "-" step button, the price text field
// and a "+" step button.
@Composable
private fun RowScope.priceInputRow(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    priceTextRef: MutableState<String>,
    priceCountedRef: MutableState<Boolean>,
) {
    // Gets the same draft, tracker and refs as the text field, with a step of minus 0.50.
    StepDot("-") { savingsTabNudge(draft, track, priceTextRef, priceCountedRef, -0.50) }
    Spacer(Modifier.width(6.dp))
    // The currency symbol shows only while the draft holds a price; when parsePrice returns null,
    // the symbol is hidden.
    if (draft.pricePerPack != null) {
        Text(Format.currencySymbol(), color = Theme.textSecondary, fontSize = 16.sp)
    }
    Spacer(Modifier.width(4.dp))
    // The field shows priceTextRef rather than the draft's number, so partial input such as "4."
    // stays as typed.
    BasicTextField(
        value = priceTextRef.value,
        onValueChange = { s ->
            val cleaned = s
            priceTextRef.value = cleaned
            draft.pricePerPack = MoneySaved.parsePrice(cleaned)
            // The "price" event is tracked only once.
            if (!priceCountedRef.value) {
                // Setting the flag makes every later keystroke skip tracking.
                priceCountedRef.value = true
                track("price")
            }
        },
        modifier = Modifier.width(64.dp),
        textStyle = TextStyle(
        color = Theme.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The "--" placeholder is drawn only for empty text, and inner() comes after it so
                // the field renders on top.
                if (priceTextRef.value.isEmpty()) {
                    Text("--", color = Theme.textSecondary.copy(alpha = 0.5f), fontSize = 16.sp)
                }
                inner()
            }
        },
    )
    Spacer(Modifier.width(6.dp))
    // This is the mirror of the minus button, with a step of plus 0.50.
    StepDot("+") { savingsTabNudge(draft, track, priceTextRef, priceCountedRef, 0.50) }
}

/*
 * Composable row inputs and helpers that write user choices straight into a shared
 * OnboardingDraft. Pack-size edits and the example fill report an event name through the track
 * callback after changing the draft. The currency choice is stored without tracking. The pack-size
 * stepper appears only once the draft's answered flag is set, either by tapping the placeholder or
 * by showExample.
 */
/** Pack size: a 1..100 stepper once answered, otherwise a "--" placeholder that marks it answered. */
@Composable
private fun RowScope.packSizeInput(
    draft: OnboardingDraft,
    track: (String) -> Unit,
) {
    if (draft.answeredPackSize) {
        // Lowering is clamped by max, so at 1 a tap leaves 1 but still reports pack_size; the
        // Double count is shown truncated by toInt.
        StepDot("-") { draft.cigarettesPerPack = max(1.0, draft.cigarettesPerPack - 1); track("pack_size") }
        Text(
            text = draft.cigarettesPerPack.toInt().toString(),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The min cap keeps 100 + 1 at 100.
        StepDot("+") { draft.cigarettesPerPack = min(100.0, draft.cigarettesPerPack + 1); track("pack_size") }
    } else {
        // Tapping sets only the flag, so the stepper then shows whatever cigarettesPerPack the
        // draft already held.
        Text(
            text = "--",
            modifier = Modifier
                .clickable { draft.answeredPackSize = true; track("pack_size") }
                .padding(8.dp),
            color = Theme.textSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun setCurrencyCode(draft: OnboardingDraft, code: String) {
    draft.currencyCode = code
}

@Composable
private fun RowScope.currencyInput(draft: OnboardingDraft, currencyPicker: @Composable (String, (String) -> Unit) -> Unit) {
    // The picker gets the current code and stores whatever code it hands back, unchanged.
    currencyPicker(draft.currencyCode) { setCurrencyCode(draft, it) }
}

/** Fills in example values: 9.00 per pack of 20, with the pack size marked as answered. */
private fun showExample(draft: OnboardingDraft, track: (String) -> Unit, priceText: MutableState<String>) {
    draft.pricePerPack = 9.0
    draft.cigarettesPerPack = 20.0
    draft.answeredPackSize = true
    setSavingsTabPriceText(priceText, Format.priceForEditing(9.0))
    // The event is reported last, after every draft field has been set.
    track("show_example")
}

/*
 * Builds the savings card shown during onboarding setup. It has a headline 1-year figure, a
 * grouped block of price, pack-size and currency inputs with an example button, and a chart of
 * money saved by plan length. All values are read from the shared OnboardingDraft. The price text
 * and its counted flag are MutableState owned by the caller, so edits made in the rows or by the
 * example action persist across recomposition. The moneyReady flag decides both whether the inputs
 * glow and whether the chart plots real values or a flat placeholder.
 */
// The savings tab: keeps the typed price text and its counted flag, and shows the savings card.
@Composable
private fun SavingsTab(
    draft: OnboardingDraft,
    moneyReady: Boolean,
    currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    track: (String) -> Unit,
) {
    // Seeded once from the draft's price in Format's edit shape, blank when none is set.
    val priceText = remember { mutableStateOf(draft.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }
    val priceCounted = remember { mutableStateOf(false) }
    val price = draft.pricePerPack
    Card(Modifier.fillMaxWidth()) {
        // The 1-year figure shows once the money inputs are ready, like the chart below it.
        val yearSavings = if (price != null && moneyReady) savingsTabKept(draft, price, null, 365) else null
        savingsCard(yearSavings, moneyReady, draft, track, priceText, priceCounted, currencyPicker, this)
    }
}

// One labelled row of the savings inputs: the label on the left, the input on the right.
@Composable
private fun InputRow(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Theme.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        content()
    }
}

// Savings card of the savings tab: the 1-year total, the price, pack size and
// currency inputs, the example button, and the money-by-length chart.
@Composable private fun savingsCard(
    yearSavings: Double?, moneyReady: Boolean, draft: OnboardingDraft,
    track: (String) -> Unit, priceText: MutableState<String>,
    priceCounted: MutableState<Boolean>, currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    card: ColumnScope,
) = with(card) {
    Text(t("YOUR 1-YEAR SAVINGS"), color = Theme.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
    // A null total shows "--" rather than a number, so a missing input is never shown as zero
    // savings.
    Text(
        text = yearSavings?.let { whole(it) } ?: "--",
        color = Theme.accent, fontSize = 34.sp, fontFamily = Theme.displaySerif,
    )
    // Price, pack size, and currency in one grouped card.
    Spacer(Modifier.height(10.dp))
    // The glow is requested with the negated flag, so it appears only while the money inputs are
    // not yet ready.
    Column(
        modifier = Modifier.fillMaxWidth().guideGlow(!moneyReady, 16.dp)
            .background(Theme.cardBackground, RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The same draft, track callback and price state are passed down, so every row edits one
        // shared draft.
        InputRow(t("Price per pack")) { priceInputRow(draft, track, priceText, priceCounted) }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))
        InputRow(t("Cigarettes in a pack")) { packSizeInput(draft, track) }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))
        InputRow(t("Currency")) { currencyInput(draft, currencyPicker) }
        Spacer(Modifier.height(10.dp))
        // Both conditions must hold. For example, a price with the pack size still unanswered
        // keeps the "Show Me An Example" label. The box stays clickable with either label.
        val exampleLabel = if (draft.pricePerPack != null && draft.answeredPackSize) {
            t("Example filled in. Edit anything.")
        } else {
            t("Show Me An Example")
        }
        // clip comes before border and clickable, so the click indication is confined to the
        // rounded 12.dp shape.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.2.dp, Theme.accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .clickable { showExample(draft, track, priceText) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = exampleLabel,
                color = Theme.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // Without a price or before the money inputs are ready, an empty placeholder chart is shown.
    val price = draft.pricePerPack
    // price is copied into a local val so the null check smart-casts it to Double for the
    // savingsKept calls.
    if (price != null && moneyReady) {
        Text(
            t("MONEY SAVED, BY PLAN LENGTH"),
            color = Theme.accent, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // The points run at 28, 42, 84 and 182 days. The 1-year point passes null and 365 instead
        // of a repeated day count. "Today" is fixed at 0.0, so the line starts at zero.
        MoneyByLengthChart(
            points = listOf(
                t("Today") to 0.0,
                t("4 wks") to savingsTabKept(draft, price, 28, 28),
                t("6 wks") to savingsTabKept(draft, price, 6 * 7, 6 * 7),
                t("12 wks") to savingsTabKept(draft, price, 12 * 7, 12 * 7),
                t("6 mo") to savingsTabKept(draft, price, 182, 182),
                t("1 year") to savingsTabKept(draft, price, null, 365),
            ),
            modifier = Modifier.fillMaxWidth().height(chartHeight(205.dp, 155.dp)),
        )
    } else {
        // The heading is repeated in this branch so its position matches whether real or
        // placeholder data is shown.
        Text(
            t("MONEY SAVED, BY PLAN LENGTH"),
            color = Theme.accent, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // The Box uses the same chartHeight as the real chart, so switching branches does not
        // shift the layout.
        Box(
            modifier = Modifier.fillMaxWidth().height(chartHeight(205.dp, 155.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder uses the same six labels as the real chart, with every value at
            // zero.
            MoneyByLengthChart(
                points = listOf(
                    t("Today") to 0.0,
                    t("4 wks") to 0.0,
                    t("6 wks") to 0.0,
                    t("12 wks") to 0.0,
                    t("6 mo") to 0.0,
                    t("1 year") to 0.0,
                ),
                modifier = Modifier.fillMaxSize(),
                placeholder = true,
            )
            // The hint is drawn after the chart inside the Box, so it sits centered on top of the
            // flat line.
            Text(
                t("Your money line appears here"),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/*
 * Builds the plan tab of onboarding setup as one column: a quit-day heading and date, a four-way
 * plan selector, an inline length editor for a custom plan, and a weekly money-saved chart. It
 * reads and writes the shared OnboardingDraft directly. A tap on a segment sets the plan, marks it
 * as chosen and reports an event through track. The chosen flag decides whether any segment is
 * highlighted and whether the custom editor appears. The chart is drawn only when a price is
 * known.
 */
// The plan tab's card content: the quit-day heading and date, the plan choice
// row and the money-saved chart.
@Composable
private fun ColumnScope.PlanTabColumn(
    draft: OnboardingDraft,
    quitDay: DayKey?,
    today: DayKey,
    chosen: Boolean,
    track: (String) -> Unit,
    price: Double?,
    total: Int?,
    targets: List<Double>,
) {
    // Heading, then the quit date (today when none is set).
    Text(
        if (draft.plan == SetupPlanChoice.QUIT_TODAY) t("YOUR QUIT DAY: TODAY") else t("YOUR QUIT DAY"),
        color = Theme.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.6.sp,
    )
    val quitDate = quitDay ?: today
    // A custom plan gets a smaller date, 24sp instead of 30sp.
    Text(
        Format.mediumDate(quitDate), color = Theme.textPrimary, fontSize = if (draft.plan == SetupPlanChoice.CUSTOM) 24.sp else 30.sp,
        fontFamily = Theme.displaySerif,
    )
    // Plan length is a segmented control.
    Spacer(Modifier.height(10.dp))
    // The control always carries the guide glow.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .guideGlow(on = true, radius = 11.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(lerp(Theme.cardBackground, Theme.accent, 0.10f))
                .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The order of this list sets the left-to-right order of the segments.
        listOf(
            SetupPlanChoice.FOUR_WEEKS to t("4 weeks"),
            SetupPlanChoice.SIX_WEEKS to t("6 weeks"),
            SetupPlanChoice.CUSTOM to t("Custom"),
            SetupPlanChoice.QUIT_TODAY to t("Quit today"),
        ).forEach { (choice, label) ->
            val on = draft.plan == choice && chosen
            // A segment is highlighted only when it matches draft.plan and the user has chosen a
            // plan, so before any tap no segment looks selected.
            Box(
                Modifier
                    .weight(1f)
                    .height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Theme.cardBackground else Color.Transparent)
                    .clickable {
                        draft.plan = choice
                        draft.choseSetupPlan = true
                        // The event name is the enum name in lowercase, so FOUR_WEEKS reports
                        // "plan_four_weeks".
                        track("plan_${choice.name.lowercase()}")
                    },
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps each label on a single line inside its fixed 32dp segment.
                Text(label, color = Theme.textPrimary, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
    // Custom: set the length inline.
    if (draft.plan == SetupPlanChoice.CUSTOM && chosen) {
        // The editor gets the same draft and track, so edits made there change the plan this
        // column shows.
        CompactLengthEditor(draft, today, track)
    }
    // The money-saved projection, one point per week of the plan.
    Spacer(Modifier.height(10.dp))
    // Without a price no projection can be made, so the chart and its points are skipped.
    if (price != null) {
        // The weeks are total rounded up to whole weeks, plus one. For total = 30, (30 + 6) / 7 =
        // 5, which gives 6 points. A null total falls back to 4.
        val planWeeks = total?.let { (it + 6) / 7 + 1 } ?: 4
        val points = (1..planWeeks).map {
            // Point n is evaluated at day n * 7, so 6 weeks yield values at days 7, 14, …, 42.
            MoneySaved.walkDownSavings(draft.cigarettesPerDay, price, draft.cigarettesPerPack, total, it * 7)
        }
        // A custom plan uses a shorter chart, since the length editor sits above it.
        PlanMoneyChart(
            targets,
            points,
            Modifier.fillMaxWidth().height(
                if (draft.plan == SetupPlanChoice.CUSTOM) chartHeight(292.dp, 70.dp) else chartHeight(392.dp, 80.dp)
            ),
        )
    }
}

/*
 * Holds the plan length editor's click handlers and draws the money-by-length chart. The handlers
 * work out a new count and unit from the current PlanLength and pass them to
 * compactLengthEditorSet along with the draft and the tracking callback. drawMoneyLine maps each
 * label/value pair to a point in its own column, joins the points with a green line and adds value
 * and axis labels.
 */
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

/*
 * Draws the onboarding plan chart on a Compose canvas: each target becomes a rounded bar, the
 * money values become a connected line with dots and value labels, and every slot gets a week
 * label along the bottom. Both series share one horizontal layout where index i is centred at slot
 * * (i + 0.5), but each is scaled against its own maximum, so bar heights and line heights are not
 * comparable. The 22 dp strip below axisBottom holds the week labels.
 */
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

/*
 * Two private composables make up a notifications step in onboarding.
 * StayOnPlanNotificationsStatus shows either a label saying notifications are on or a tappable
 * pill to enable them. StayOnPlanWidgetsButton shows the continue button and a Maybe Later link.
 * When both are given the same answered state, tapping the pill sets it and unlocks the continue
 * button even if notifications stay off. showsSettingsHint is only written here, never read.
 */
/**
 * Emits two siblings with no container of its own, so the calling layout decides how they are
 * arranged.
 */
@Composable
private fun StayOnPlanWidgetsButton(
    alertsOn: Boolean,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    answered: MutableState<Boolean>,
) {
    // Continuing is allowed once notifications are on or the prompt was answered.
    PrimaryButton(
        text = t("Widgets"),
        enabled = alertsOn || answered.value,
        onClick = onContinue,
    )
    // Maybe Later is always clickable, whatever the notification state, so the step can be left
    // without answering.
    Text(
        t("Maybe Later"),
        modifier = Modifier.clickable(onClick = onMaybeLater).padding(vertical = 10.dp),
        color = Theme.accent,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
    )
}

@Composable
private fun StayOnPlanNotificationsStatus(
    alertsOn: Boolean,
    alertsDenied: Boolean,
    onTurnOn: () -> Unit,
    answered: MutableState<Boolean>,
    showsSettingsHint: MutableState<Boolean>,
) {
    if (alertsOn) {
        // A 23dp corner radius on a 46dp height gives a fully rounded pill; the on state is a
        // tinted label with no click handler.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp)).background(Theme.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(t("Notifications on"), color = Theme.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp)).background(Theme.accent).clickable {
                // This is set before the branch, so both the settings-hint path and the onTurnOn
                // path unlock the continue button.
                answered.value = true
                // When alerts were denied before, point the user to the system settings instead.
                if (alertsDenied) showsSettingsHint.value = true else onTurnOn()
            },
            contentAlignment = Alignment.Center,
        ) {
            Text(t("Enable Notifications"), color = Theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Provides helpers for the onboarding setup screens: a settings-hint area, a slot that shows the
 * widgets section only on narrow layouts, and graphics-layer transforms that fade content in while
 * sliding it into place. The layer helpers read an appear progress State; at 0 content is
 * transparent and raised by CONTENT_SLIDE_DP, and at 1 it is opaque and at rest.
 */
const val CONTENT_SLIDE_DP = 14f

@Composable
private fun settingsHintBox(alertsOn: Boolean, alertsDenied: Boolean, showsSettingsHint: MutableState<Boolean>) {
    // While alerts are off a fixed-height box is kept in place; the settings hint fills it
    // only when the hint was requested and notifications were denied.
    if (!alertsOn) {
        // Keeping 36 dp reserved even when no text shows stops the content below from jumping when
        // the hint appears.
        Box(modifier = Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.TopCenter) {
            if (showsSettingsHint.value && alertsDenied) {
                Text(
                    t("Notifications are turned off in your device\u2019s Settings. Turn Notifications on there."),
                    fontSize = 13.sp,
                    color = Theme.textSecondary,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.widgetsSlot(wide: Boolean, widgetsAndLater: @Composable () -> Unit) {
    // On narrow layouts the widgets section is hosted here; on wide layouts it is shown elsewhere.
    if (!wide) {
        widgetsAndLater()
    }
}

private fun GraphicsLayerScope.fadeSlideLayer1(appear: State<Float>) {
    alpha = appear.value
    // The offset is negative, so content starts above its rest position; for example, appear 0.5
    // gives minus 7 dp converted to pixels.
    translationY = -CONTENT_SLIDE_DP.dp.toPx() * (1f - appear.value)
}

private fun GraphicsLayerScope.fadeSlideLayer2(appear: State<Float>) {
    alpha = appear.value
    // Same fade and slide computation as fadeSlideLayer1.
    translationY = -CONTENT_SLIDE_DP.dp.toPx() * (1f - appear.value)
}

/*
 * Lays out the onboarding "Stay on Plan" screen as a preview of the app's daily check-in, using a
 * reason card over an optional photo and a mock reminder notification. The caller supplies the
 * draft, the images, the reminder text, two state holders and the composable slots for buttons and
 * hints. The wide form uses two equal columns, and the narrow form uses one column. Reading
 * phase.value during composition makes the card recompose into its "checked in" figures once phase
 * reaches 2. appear only drives a graphics layer that slides the notification in.
 */
// Content of the Stay on Plan screen: the wide form puts the reason card and the
// reminder preview side by side, the narrow form stacks the preview above the card.
@Composable
private fun ColumnScope.StayOnPlanContent(
    wide: Boolean,
    draft: OnboardingDraft,
    enableButton: @Composable () -> Unit,
    loginSlot: @Composable () -> Unit,
    hintSlot: @Composable () -> Unit,
    photo: ImageBitmap?,
    phase: MutableState<Int>,
    widgetsAndLater: @Composable () -> Unit,
    appear: State<Float>,
    appIcon: ImageBitmap?,
    reminderLine: String,
) {
    // The heading block comes first in both forms, so the wide and narrow branches below only
    // change what follows it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t("Stay on Plan"), color = Theme.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif)
        Text(t("One tap a day, and your plan stays on track. Each day you log adds to the time you win back."),
            color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    // wide is decided by the caller, and this composable does no measuring of its own; both
    // branches draw the same card and notification, differing in arrangement, notification line
    // limit and which slots they call.
    if (wide) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Trimming keeps leading and trailing spaces in the draft from counting toward the
            // length tiers below.
            val reason = draft.reason.trim()
            // weight(1f) here and on the right-hand column split the row evenly after the 48dp
            // gap, and the card is fixed at 440dp tall.
            Box(modifier = Modifier.weight(1f).height(440.dp)
                .clip(RoundedCornerShape(24.dp)).background(Theme.accent)
            ) {
                // With no photo, the accent background set on the Box shows through instead.
                if (photo != null) {
                    Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }

                // Drawn after the image so it sits on top: dark at the top and bottom where the
                // white text goes, clear in the middle so the photo stays visible.
                Box(modifier = Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.72f))
                    ))
                )

                // Longer reasons get smaller type: "Family" (6 chars) gets 38sp, a 20-character
                // reason gets 28sp, and anything over 30 characters gets 22sp, still capped at
                // three lines.
                val reasonFontSize = when {
                    reason.length <= 14 -> 38.sp
                    reason.length <= 30 -> 28.sp
                    else -> 22.sp
                }
                // Top-aligned inside the Box, so it overlaps the upper dark band of the gradient
                // rather than the totals at the bottom.
                Text(reason,
                    modifier = Modifier.align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = Color.White, fontSize = reasonFontSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                    fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
                    maxLines = 3,
                )

                // Bottom-aligned column holding the optional delta pill and the totals row, so the
                // pill sits just above the totals.
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    // The pill states the change between the two phases: 22 hours 12 min becomes
                    // 22 hours 35 min (+23 min), and $22.15 becomes $23.50 (+$1.35). These
                    // literals do not go through t(), unlike the labels around them.
                    if (phase.value >= 2) Text("+23 min  +$1.35",
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.94f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = ZeroGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)

                    // Bottom alignment keeps the smaller right-hand total level with the base of
                    // the taller left-hand stack, which grows when the check-in row appears.
                    Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(t("YOU'VE WON BACK"), color = Color.White.copy(alpha = 0.9f),
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                            Text(t("4 days"), color = Color.White, fontSize = 40.sp, fontFamily = Theme.displaySerif)
                            // Only phase decides between these two fixed figures; nothing here
                            // derives them from the draft.
                            Text(if (phase.value >= 2) t("22 hours 35 min") else t("22 hours 12 min"), color = Color.White.copy(alpha = 0.95f),
                                fontSize = 18.sp, fontFamily = Theme.displaySerif)
                            if (phase.value >= 2) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(GuideGreen))
                                    Spacer(Modifier.width(6.dp))
                                    Text(t("Checked in today"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(t("YOU'VE SAVED"), color = Color.White.copy(alpha = 0.9f),
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                            // Paired with the hours text above, and both change at the same phase
                            // threshold so the pill's deltas stay consistent.
                            Text(if (phase.value >= 2) "$23.50" else "$22.15", color = Color.White, fontSize = 40.sp,
                                fontFamily = Theme.displaySerif)
                        }
                    }
                }
            }

            // Centres the notification preview and the caller's slots vertically against the 440dp
            // card, with 18dp between them.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                // Reserves at least 78dp for the notification. graphicsLayer moves and fades it
                // without changing layout, so the slots below never shift during the animation.
                Box(Modifier.fillMaxWidth().heightIn(min = 78.dp)) {
                    // At appear 0 the row is invisible and drawn 28 pixels higher; at 0.5 it is
                    // half opaque and 14 pixels up; at 1 it is fully shown in place. State read in
                    // this lambda only redraws the layer.
                    Row(modifier = Modifier.fillMaxWidth()
                            .graphicsLayer { alpha = appear.value; translationY = (1f - appear.value) * -28f }
                            .shadow(8.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp))
                            .background(Color.White).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both images are optional, and the weighted text column takes whatever
                        // width they leave.
                        if (appIcon != null) Image(appIcon, contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)))
                        Column(modifier = Modifier.weight(1f)) {
                            // Only "now" goes through t(); the app name is shown as written.
                            Text("The Long View  ${t("now")}", color = Color(0xFF2D2921), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            // In the wide form the reminder may wrap to three lines, one more than
                            // the narrow form allows.
                            Text(reminderLine, color = Color(0xFF2D2921), fontSize = 13.sp, maxLines = 3)
                        }
                        // Reuses the card photo as the notification thumbnail, cropped to a 38dp
                        // square.
                        if (photo != null) Image(photo, null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                    }
                }
                // Slot order here is enable, login, widgets, hint. The caller decides what each
                // one shows, including nothing.
                enableButton()
                loginSlot()
                widgetsAndLater()
                hintSlot()
            }
        }
    } else {

        // The narrow form puts the same notification preview first, above the card, with the same
        // slide and fade driven by appear.
        Box(Modifier.fillMaxWidth().heightIn(min = 78.dp)) {
            Row(modifier = Modifier.fillMaxWidth()
                    .graphicsLayer { alpha = appear.value; translationY = (1f - appear.value) * -28f }
                    .shadow(8.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp))
                    .background(Color.White).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (appIcon != null) Image(appIcon, contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)))
                Column(modifier = Modifier.weight(1f)) {
                    Text("The Long View  ${t("now")}", color = Color(0xFF2D2921), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Capped at two lines in the narrow form, against three in the wide one.
                    Text(reminderLine, color = Color(0xFF2D2921), fontSize = 13.sp, maxLines = 2)
                }
                if (photo != null) Image(photo, null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
        }
        // Same trimming and font tiers as in the wide card, so the same reason gets the same type
        // size in both forms.
        val reason = draft.reason.trim()
        // Full width and asks for 300dp of height instead of sharing a row by weight.
        Box(modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp).height(300.dp)
            .clip(RoundedCornerShape(24.dp)).background(Theme.accent)
        ) {
            if (photo != null) {
                Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(modifier = Modifier.fillMaxSize()
                .background(Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.72f))
                ))
            )
            // Same thresholds as the wide card: 14 characters or fewer, 30 or fewer, or longer.
            val reasonFontSize = when {
                reason.length <= 14 -> 38.sp
                reason.length <= 30 -> 28.sp
                else -> 22.sp
            }
            Text(reason,
                modifier = Modifier.align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = Color.White, fontSize = reasonFontSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
                maxLines = 3,
            )
            // Same bottom overlay as the wide card, switching on the same phase threshold.
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                if (phase.value >= 2) Text("+23 min  +$1.35",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.94f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = ZeroGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(t("YOU'VE WON BACK"), color = Color.White.copy(alpha = 0.9f),
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                        Text(t("4 days"), color = Color.White, fontSize = 40.sp, fontFamily = Theme.displaySerif)
                        Text(if (phase.value >= 2) t("22 hours 35 min") else t("22 hours 12 min"), color = Color.White.copy(alpha = 0.95f),
                            fontSize = 18.sp, fontFamily = Theme.displaySerif)
                        if (phase.value >= 2) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(GuideGreen))
                                Spacer(Modifier.width(6.dp))
                                Text(t("Checked in today"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(t("YOU'VE SAVED"), color = Color.White.copy(alpha = 0.9f),
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                        Text(if (phase.value >= 2) "$23.50" else "$22.15", color = Color.White, fontSize = 40.sp,
                            fontFamily = Theme.displaySerif)
                    }
                }
            }
        }
        // The narrow form calls only these three slots; widgetsAndLater is never invoked in this
        // branch.
        enableButton()
        loginSlot()
        hintSlot()
    }
}

/*
 * Lays out one onboarding screen inside a width-measuring box, choosing between a narrow and a
 * wide arrangement. It wraps the widget list, action button and hint line as composable lambdas,
 * then hands them with the draft, images and animation state to a scaffold's body and footer
 * builders.
 */
// Content of the StayOnPlan screen's BoxWithConstraints: picks the layout width from the
// available space and fills the scaffold's content and footer slots.
@Composable
private fun BoxWithConstraintsScope.stayOnPlanBoxContent(
    alertsOn: Boolean,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    answered: MutableState<Boolean>,
    alertsDenied: Boolean,
    onTurnOn: () -> Unit,
    showsSettingsHint: MutableState<Boolean>,
    draft: OnboardingDraft,
    loginSlot: @Composable () -> Unit,
    photo: ImageBitmap?,
    phase: MutableState<Int>,
    appear: State<Float>,
    appIcon: ImageBitmap?,
    reminderLine: String,
) {
    // Width breakpoint between the narrow and the wide layout.
    val wide = maxWidth >= Theme.wideWindowBreakpoint
    // The same widget lambda goes to both the body and the footer builders, and each also receives
    // wide.
    val widgetsAndLater: @Composable () -> Unit =
        { StayOnPlanWidgetsButton(alertsOn, onContinue, onMaybeLater, answered) }
    // The MutableState objects themselves are passed rather than their values, so the callee and
    // the hint share one answered/showsSettingsHint state.
    val button: @Composable () -> Unit =
        { StayOnPlanNotificationsStatus(alertsOn, alertsDenied, onTurnOn, answered, showsSettingsHint) }
    val hint: @Composable () -> Unit =
        { settingsHintBox(alertsOn, alertsDenied, showsSettingsHint) }
    // Content and footer always share one cap: at maxWidth 1024.dp both are 960.dp, and at 899.dp
    // both are 760.dp.
    OnboardingScaffold(
        true,
        maxContentWidth = if (wide) 960.dp else 760.dp,
        footerMaxWidth = if (wide) 960.dp else 760.dp,
        content = { StayOnPlanContent(wide, draft, button, loginSlot, hint, photo, phase, widgetsAndLater, appear, appIcon, reminderLine) },
        footer = { widgetsSlot(wide, widgetsAndLater) },
    )
}

/**
 * The Savings / Plan tabs.
 */
private enum class PlanTab { SAVINGS, PLAN }
