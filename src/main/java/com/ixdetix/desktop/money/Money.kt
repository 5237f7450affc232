/*
 * Builds the money screen: the top composable gathers the profile name, share action, capabilities
 * and settings from the model, wraps each card in a lambda and passes them to a layout chosen
 * inside BoxWithConstraints. The stats card writes its measured height into shared state, and the
 * chart card is capped to that height. Without the money-saved capability, amounts become bullet
 * placeholders.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.BigCard
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.HabitIcon
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ShareIconButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.accentedName
import com.ixdetix.desktop.history.shortDateOf
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.previewBlur
import com.ixdetix.desktop.rememberShare
import com.ixdetix.desktop.wantsTwoColumns
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

@Composable
fun MoneyScreen(appModel: AppModel, onOpenSettings: () -> Unit = {}) {
    val name = ProfileNameRules.normalized(ProfileName.get())
    val share = rememberShare(appModel)
    val capabilities = appModel.capabilities
    val settings = appModel.settings
    val isPaid = capabilities.allowsMoneySaved
    // False only when a life forecast exists and no pack price is set; with no forecast the price
    // is treated as present.
    val hasPrice = settings.pricePerPack != null || !appModel.hasLifeForecast
    val density = LocalDensity.current
    val statsHeight = remember { mutableStateOf(0.dp) }
    // Keyed on density so a new callback is made only when density changes, keeping the
    // size-change modifier stable across recompositions.
    val onStatsResized = remember(density) { { size: IntSize -> onStatsSizeChanged(density, statsHeight, size) } }

    // Cap the savings chart at the stats card's measured height so the
    // two cards line up.
    val statsMod = Modifier.onSizeChanged(onStatsResized)
    val chartHeightValue = moneyScreenStatsHeight(statsHeight)
    // The height starts at 0.dp, so until the stats card is first measured the chart keeps its
    // natural height.
    val chartMod = if (chartHeightValue > 0.dp) Modifier.height(chartHeightValue) else Modifier

    // Each half is built once on the outer scope, then arranged inside
    // BoxWithConstraints according to the available space.
    val stats: @Composable () -> Unit = { moneyScreenStats(appModel, name, share, statsMod) }
    val chart: @Composable () -> Unit = { moneyScreenChart(isPaid, hasPrice, onOpenSettings, appModel, name, chartMod) }
    val numbers: @Composable () -> Unit = { moneyScreenNumbers(appModel, onOpenSettings) }
    val extras: @Composable () -> Unit = { paidSection(isPaid, appModel) }
    BoxWithConstraints {
        moneyContent(isPaid, hasPrice, onOpenSettings, appModel, name, share, stats, chart, numbers, extras)
    }
}

/** The chart's Y scale: the tick values and the axis ends. */
internal data class Ticks(val ticks: List<Double>, val min: Double, val max: Double)

/**
 * Example: dots(2, 2) gives the currency symbol, two bullets, a dot and two bullets; with zero
 * cents no decimal part is added.
 */
private fun dots(whole: Int, cents: Int = 0): String =
    Format.currencySymbol() + "\u2022".repeat(whole) + if (cents > 0) ".${"\u2022".repeat(cents)}" else ""

@Composable
private fun MoneyStatsCard(appModel: AppModel, name: String, onShare: () -> Unit, modifier: Modifier) {
    val isPaid = appModel.capabilities.allowsMoneySaved
    val settings = appModel.settings
    // These model calls run only for paid users; otherwise the values stay null and placeholders
    // are shown.
    val saved = if (isPaid) appModel.moneySaved() else null
    val breakdown = if (isPaid) appModel.moneyBreakdown() else null
    val walkDown = if (isPaid) appModel.annualWalkDown() else null
    // Negative avoided counts are clamped to zero, so counts and labels never go below zero.
    val avoided = maxOf(0.0, appModel.avoidedCigarettesSinceTracking())
    val cigarettesPerPack = settings.cigarettesPerPack
    // Unpaid users get a placeholder, while paid users with no saved amount get "--".
    val totalSavedText = when {
        !isPaid -> dots(2, 2)
        saved != null -> Format.money(saved)
        else -> "--"
    }

    // Formatted amount per period; null when there is nothing to show.
    fun rate(divisor: Double): String? =
        moneyStatsRate(isPaid, walkDown, divisor)
    // Dividing the annual walk-down by 52, 12 or 1 gives the weekly, monthly and yearly amounts;
    // when rate yields null, one, two or three bullets stand in.
    val periods = listOf(
        StatCell(t("Per week"), rate(52.0) ?: dots(1), null),
        StatCell(t("A month"), rate(12.0) ?: dots(2), null),
        StatCell(t("A year"), rate(1.0) ?: dots(3), null),
    )
    val averagePackText = Format.packs(MoneySaved.packsAvoided(avoided, cigarettesPerPack))
    val since = listOf(
        StatCell(
            null,
            if (isPaid) Format.count(floor(avoided)) else "\u2022\u2022",
            if (avoided.toInt() == 1 && isPaid) t("cigarette not smoked") else t("cigarettes not smoked"),
        ),
        StatCell(
            null,
            if (isPaid) averagePackText else "\u2022",
            if (isPaid && averagePackText == "1") t("pack not smoked") else t("packs not smoked"),
        ),
        StatCell(
            null,
            if (!isPaid) dots(1, 2) else breakdown?.let { Format.money(it.second) } ?: "--",
            t("per cigarette"),
        ),
    )
    BigCard(modifier = modifier, header = {}) {
        statsCardContent(periods, appModel, since, onShare, totalSavedText, isPaid, saved, name)
    }
}

@Composable
private fun SavingsChartCard(appModel: AppModel, name: String, isPaid: Boolean, modifier: Modifier) {
    // Recompute the series only when the ledger, settings or tracking
    // start day change.
    val ledger = appModel.ledger
    val settings = appModel.settings
    val trackingStartDay = appModel.trackingStartDay
    // The series is recomputed only when the ledger, settings or tracking start day change.
    val points = remember(ledger, settings, trackingStartDay) {
        appModel.savingsSeries()
    }
    Card(modifier) {
        chartCardContent(name, points, isPaid, appModel)
    }
}

/** The stats card's body: the total with its share button, the upgrade pill when unpaid, the period
 *  totals and, with a life forecast, the totals since you started. */
@Composable
private fun ColumnScope.statsCardContent(
    periods: List<StatCell>,
    appModel: AppModel,
    since: List<StatCell>,
    onShare: () -> Unit,
    totalSavedText: String,
    isPaid: Boolean,
    saved: Double?,
    name: String,
) {
    // Total centred across the card, share button pinned to the right edge.
    Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
        BasicText(
            totalSavedText,
            style = TextStyle(
                fontFamily = Theme.displaySerif,
                fontWeight = FontWeight.Medium,
                color = if (isPaid && (saved ?: 0.0) < 0.0) Theme.warm else Theme.accent,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 24.sp, maxFontSize = 52.sp, stepSize = 1.sp),
            modifier = Modifier.padding(horizontal = 44.dp),
        )
        ShareIconButton(onClick = onShare, modifier = Modifier.align(Alignment.CenterEnd), size = 34.dp)
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.7f))
        if (!isPaid) {
            val label = ProfileNameRules.possessive(name)
                ?.takeIf { it.length <= 14 }
                ?.let { t("See %1\$s savings", it) }
                ?: t("See your savings")
            PreviewPill(label, "show_savings", remember(appModel) { { appModel.requestUpgrade(source = "money") } })
        }
    }
    StatRow(periods, 26)
    if (appModel.hasLifeForecast) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp), color = Theme.divider.copy(alpha = 0.7f))
        Text(
            t("SINCE YOU STARTED"),
            color = Theme.textSecondary,
            fontSize = 11.sp,
            letterSpacing = labelTracking(1.2f),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        StatRow(since, 24, modifier = Modifier.padding(top = 8.dp))
    }
}

/** The savings chart card's body: the title, the subtitle and the chart, blurred under the upgrade
 *  pill when unpaid. */
@Composable
private fun ColumnScope.chartCardContent(
    name: String,
    points: List<MoneySaved.SavingsPoint>,
    isPaid: Boolean,
    appModel: AppModel,
) {
    val possessive = ProfileNameRules.possessive(name)
    val savingsTitle = if (possessive != null) t("%1\$s Savings", possessive) else t("Your Savings")
    Text(
        accentedName(savingsTitle, possessive),
        color = Theme.textPrimary,
        fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
    )
    Text(
        text = t("Money kept, day by day"),
        modifier = Modifier.padding(top = 2.dp),
        color = Theme.textSecondary, fontSize = 13.sp,
    )
    Box(
        modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SavingsChart(points, Modifier.fillMaxSize().then(if (isPaid) Modifier else Modifier.previewBlur(26.dp)))
        if (!isPaid) {
            PreviewOverlay {
                PreviewPill(
                    t("See day by day"),
                    "see_day_by_day",
                    remember(appModel) { { appModel.requestUpgrade(source = "money") } },
                )
            }
        }
    }
}

@Composable
private fun HabitCostCard(appModel: AppModel, onOpenSettings: () -> Unit) {
    val isPaid = appModel.capabilities.allowsMoneySaved
    // The walk-down is fetched only for paid users and is passed on as null otherwise.
    val walkDown = if (isPaid) appModel.annualWalkDown() else null
    Card {
        HabitCostCardContent(appModel, isPaid, walkDown, onOpenSettings)
    }
}

@Composable private fun YourNumbersCard(appModel: AppModel, onOpenSettings: () -> Unit) {
    Card {
        yourNumbersCardContent(appModel, onOpenSettings)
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
        // Ticks index into real points first and then projection, e.g. 6 real + 3 projected gives
        // last = 8, indices 0,2,4,6,8, where 6 and 8 map to projection[0] and projection[2];
        // distinct removes repeats when there are fewer than five points.
        val last = points.size + projection.size - 1
        val picked = if (last <= 0) listOf(0) else (0..4).map { (it * last / 4) }.distinct()
        // One entry per plotted value, blank where no tick is picked, so each date sits under its point.
        (0..maxOf(last, 0)).map { i ->
            if (i !in picked) "" else shortDateOf(if (i < points.size) points[i].day else projection[i - points.size].day)
        }
    }
    val textMeasurer = rememberTextMeasurer()
    val tickStyle = TextStyle(color = ink, fontSize = 10.sp)
    val lastStyle = TextStyle(color = strong, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    val endLabel = Format.money(series.last())
    // Keyed on all, so the scale is recomputed only when the plotted values change.
    val yTicks = remember(all) { niceTicks(all) }
    val yLabels = yTicks.ticks.map { Format.money(it, wholeUnits = true) }
    Canvas(modifier) {
        drawSavingsChart(
            values = all, yScale = yTicks, labels = dateTicks, actual = series, ahead = ghost, grid = grid,
            accent = accent, textMeasurer = textMeasurer, labelStyle = tickStyle, tickLabels = yLabels,
            endLabel = endLabel, endStyle = lastStyle,
        )
    }
}

/** Round axis limits + evenly spaced ticks (1/2/5×10ⁿ steps) so the Y labels are readable money. */
internal fun niceTicks(values: List<Double>): Ticks {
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
    walkDown != null -> Format.money(walkDown.saved / divisor)
    else -> "--"
}

// Maps a value onto the chart's vertical pixel range, with the tick minimum at the bottom.
private fun savingsChartY(bottom: Float, top: Float, yScale: Ticks, v: Double): Float =
    (bottom - (bottom - top) * ((v - yScale.min) / (yScale.max - yScale.min))).toFloat()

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



/*
 * Lays out the money screen in one of two ways, picked from the width the surrounding box allows.
 * The wide layout is a scrolling column: the stats and habit-cost cards share a row, then comes
 * the savings chart or a prompt to set a price, then the extra cards for paid users. The narrow
 * layout hands four caller-supplied composable slots to AdaptiveTwoColumn.
 */
/**
 * Unpaid users get nothing here; paid users get the walk-down card only when annualWalkDown
 * returns non-null, then one ExtraCard per extraMoney entry, in list order.
 */
@Composable
private fun paidSection(isPaid: Boolean, appModel: AppModel) {
    if (isPaid) {
        appModel.annualWalkDown()?.let { WalkDownCard(it) }
        for (extra in appModel.extraMoney()) ExtraCard(extra)
    }
}

@Composable
private fun BoxWithConstraintsScope.moneyContent(
    isPaid: Boolean,
    hasPrice: Boolean,
    onOpenSettings: () -> Unit,
    appModel: AppModel,
    name: String,
    share: () -> Unit,
    stats: @Composable () -> Unit,
    chart: @Composable () -> Unit,
    numbers: @Composable () -> Unit,
    extras: @Composable () -> Unit,
) {
    // This check runs in the BoxWithConstraintsScope, so the branch follows the space this box is
    // given. Only the narrow branch uses the stats, chart, numbers and extras slots.
    if (wantsTwoColumns()) {
        // The stats and habit-cost cards stand side by side at an equal height, with the
        // savings graph as a full-width panel beneath them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            EqualHeightRow(
                Modifier.fillMaxWidth(),
                20.dp,
                { MoneyStatsCard(appModel, name, share, Modifier) },
            ) {
                HabitCostCard(appModel, onOpenSettings)
            }
            // Paid users without a price see a prompt to set one instead of the savings graph.
            if (!isPaid || hasPrice) {
                SavingsChartCard(appModel, name, isPaid, Modifier.height(420.dp))
            } else {
                NeedsPriceContent(onOpenSettings)
            }
            // Only the extra cards follow here; this layout shows no walk-down card.
            if (isPaid) {
                for (extra in appModel.extraMoney()) ExtraCard(extra)
            }
        }
    } else {
        // Stats sit above the chart in the left slot, and numbers sit above the extras in the
        // right.
        AdaptiveTwoColumn(
            primary = {
                stats()
                chart()
            },
            secondary = {
                numbers()
                extras()
            },
        )
    }
}


/*
 * Renders the body of a habit cost card: two rows comparing the cost at the start with the cost at
 * the current rate, then a verdict line with the amount. When walkDown is null, every figure falls
 * back to the result of dots, so the layout stays the same before any data exists. The isBetter
 * flag alone sets the wording and colour of the verdict.
 */
// The habit cost card body: the two breakdown rows for the start and current rate,
// and the saving or extra-cost line with its amount.
@Composable
private fun HabitCostRows(walkDown: MoneySaved.AnnualWalkDown?, isBetter: Boolean) {
    Column {
        HorizontalDivider(Modifier.padding(top = 6.dp), color = Theme.divider.copy(alpha = 0.6f))
        // The two rows pass different dots arguments, so their fallbacks differ.
        BreakdownRow(t("When you started"), walkDown?.let { Format.money(it.before) } ?: dots(4, 2))
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        BreakdownRow(t("At your rate now"), walkDown?.let { Format.money(it.now) } ?: dots(3, 2))
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all spare width, which pushes the amount to the right
            // edge.
            Text(
                if (isBetter) t("Saving") else t("Costing you extra"),
                Modifier.weight(1f), color = Theme.textSecondary, fontSize = 14.sp,
            )
            // abs drops the sign of saved, so a value of -120 is shown as 120 in the colour set
            // here.
            val verdict: Color = if (isBetter) Theme.accent else Theme.warm
            // The amount is shown as a magnitude; the label above carries the direction.
            Text(
                walkDown?.let { Format.money(abs(it.saved)) } ?: dots(4, 2),
                color = verdict, fontSize = 26.sp, fontWeight = FontWeight.Medium, fontFamily = Theme.displaySerif,
            )
        }
    }
}


/*
 * Renders the body of a card about what the habit costs. It has a headline row whose Change link
 * records a stats tap and then calls the supplied callback, and an optional breakdown of daily
 * cigarettes and pack price read from the app model. A yearly section is built from an optional
 * walk-down. Whether the user has paid decides if those yearly rows are shown plainly or blurred,
 * while the same rows lambda fills both branches.
 */
// Content of the habit cost card: the headline row with its change action,
// the per-day and per-pack breakdown, and the yearly figures.
@Composable
private fun ColumnScope.HabitCostCardContent(
    appModel: AppModel,
    isPaid: Boolean,
    walkDown: MoneySaved.AnnualWalkDown?,
    onOpenSettings: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = t("What your habit costs"),
            color = Theme.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            // The headline shrinks step by step to stay on one line.
            autoSize = TextAutoSize.StepBased(
                minFontSize = 13.sp,
                maxFontSize = 20.sp,
                stepSize = 0.5.sp,
            ),
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
        )
        // Padding comes after clickable in the modifier chain, so the 4 dp above and below the
        // word count as part of the tap area.
        Text(
            text = t("Change"),
            color = Theme.accentInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(role = Role.Button) {
                    // The stats event is recorded before the callback, so it is logged on every
                    // tap whatever the callback then does.
                    Stats.tap("money", "change_numbers")
                    onOpenSettings()
                }
                .padding(vertical = 4.dp),
        )
    }
    // When shown, a missing profile prints a count of 0.0 and a missing pack price prints "--"
    // rather than hiding the row.
    if (appModel.hasLifeForecast) {
        BreakdownRow(
            label = t("Cigarettes a day"),
            value = Format.count(appModel.profile?.baselineCigarettesPerDay ?: 0.0),
        )
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        BreakdownRow(
            label = t("Price per pack"),
            value = appModel.settings.pricePerPack?.let { Format.money(it) } ?: "--",
        )
    }
    // Paid users without a walk-down get no yearly rows; unpaid users see
    // them blurred as a preview.
    if (!isPaid || walkDown != null) {
        Text(
            text = t("IN A YEAR"),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = labelTracking(1.2f),
            modifier = Modifier.padding(top = 10.dp),
        )
        // A null walk-down counts as 0.0 and so as better; saved of -120.0 gives false, while 0.0
        // gives true.
        val isBetter = (walkDown?.saved ?: 0.0) >= 0.0

        // One lambda serves both branches, so paid and unpaid users get identical rows and only
        // the wrapping Column differs.
        val rows: @Composable () -> Unit = {
            HabitCostRows(walkDown = walkDown, isBetter = isBetter)
        }
        if (isPaid) {
            Column {
                rows()
            }
        } else {
            // For unpaid users walkDown may be null, so the blurred preview rows receive null.
            Column(modifier = Modifier.previewBlur(10.dp)) {
                rows()
            }
        }
    }
}


/*
 * Lays out the body of the habit-cost card in a column: a serif heading, then two breakdown rows
 * shown only when the model has a life forecast, then a tappable "Change" link. Every value is
 * read from AppModel during composition. Tapping the link records a stats event before it runs the
 * caller's callback.
 */
/**
 * Content of the "Your numbers" card: the habit-cost breakdown rows (when a forecast exists)
 * and a "Change" action that opens the settings.
 */
@Composable
private fun ColumnScope.yourNumbersCardContent(appModel: AppModel, onOpenSettings: () -> Unit) {
    Text(
        t("What your habit costs"),
        color = Theme.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Theme.displaySerif,
    )

    // The breakdown rows only show once there is a forecast to break down.
    if (appModel.hasLifeForecast) {
        // A missing profile falls back to 0.0, so the row still shows instead of being hidden.
        BreakdownRow(
            t("Cigarettes a day"),
            Format.count(appModel.profile?.baselineCigarettesPerDay ?: 0.0),
        )
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        // When no pack price is set, the row shows "--" in place of an amount.
        BreakdownRow(
            t("Price per pack"),
            appModel.settings.pricePerPack?.let { Format.money(it) }
                ?: "--",
        )
    }
    // This divider sits outside the condition, so it always draws, directly under the heading when
    // there is no forecast.
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))

    // The click lambda is remembered and keyed on onOpenSettings. It keeps the same identity
    // across recompositions until the callback changes, and the tap is always logged before the
    // callback runs.
    val onChangeClick = remember(onOpenSettings) {
        { Stats.tap("money", "change_numbers"); onOpenSettings() }
    }
    // The 10dp top padding comes before clickable, so it adds space outside the tap area. The 4dp
    // vertical padding comes after it, which makes the tap target larger.
    Text(
        t("Change"),
        modifier = Modifier
            .padding(top = 10.dp)
            .clickable(role = Role.Button, onClick = onChangeClick)
            .padding(vertical = 4.dp),
        color = Theme.accentInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}


/*
 * Draws a card that compares a yearly amount at the starting rate with the amount at the current
 * rate, then shows the difference between them. The sign of the saved value sets both the label
 * wording and the colour of the difference. The amount itself is always shown without a sign.
 */
/**
 * Only reads the given walk-down and has no state of its own, so it redraws whenever a new value
 * is passed in.
 */
@Composable
private fun WalkDownCard(walkDown: MoneySaved.AnnualWalkDown) {
    // Zero counts as better, so a saved value of 0.0 reads "Saving" in the accent colour.
    val isBetter = walkDown.saved >= 0.0
    Card {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t("IN A YEAR"),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = labelTracking(1.2f),
            )
            BreakdownRow(t("When you started"), Format.money(walkDown.before))
            BreakdownRow(t("At your rate now"), Format.money(walkDown.now))
            HorizontalDivider(color = Theme.divider)
            // Word label on the left, the yearly difference in a large serif on the right.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight takes up all spare row width, which pushes the amount text to the
                // right edge.
                Text(
                    text =
                        if (isBetter) {
                            t("Saving")
                        } else {
                            t("Costing you extra")
                        },
                    modifier = Modifier.weight(1f),
                    color = Theme.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The label already gives the direction, so abs removes the sign. For example, a
                // saved value of -120.0 shows as the formatted 120 in the warm colour.
                Text(
                    text = Format.money(abs(walkDown.saved)),
                    color = if (isBetter) Theme.accent else Theme.warm,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = Theme.displaySerif,
                )
            }
        }
    }
}


@Composable
private fun ExtraCard(item: AppModel.ExtraMoney) {
    // Any habit other than pouches counts as vapes, so every label below uses pod wording for it.
    val isPouches = item.extra.habit == Habit.POUCHES

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column {
            // Giving the habit name weight(1f) makes it take the free space, which pushes the
            // saved total to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HabitIcon(habit = item.extra.habit, size = 24.dp)

                Text(
                    text = if (isPouches) t("Nicotine pouches") else t("Vapes"),
                    modifier = Modifier.weight(1f),
                    color = Theme.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )

                // A negative total means the substitute cost more than it saved.
                Text(
                    text = Format.money(item.saved),
                    color = if (item.saved < 0) Theme.warm else Theme.accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            HorizontalDivider(color = Theme.divider)
            // The sign of avoided picks the label, and abs shows only its size. For example,
            // avoided = -3 on a vape gives "Extra pods used" with 3. The two negative branches
            // must come before isPouches, or a negative pouch count would read "Pouches not used".
            BreakdownRow(
                label =
                    when {
                        item.avoided < 0 && isPouches -> t("Extra pouches used")
                        item.avoided < 0 -> t("Extra pods used")
                        isPouches -> t("Pouches not used")
                        else -> t("Pods not used")
                    },
                value = Format.count(kotlin.math.abs(item.avoided)),
            )
            HorizontalDivider(color = Theme.divider)
            // A null pricePerPack is shown as zero money, so the row still appears.
            BreakdownRow(
                label =
                    if (isPouches) t("Price per can") else t("Price per pod"),
                value = Format.money(item.extra.pricePerPack ?: 0.0),
                isMuted = true,
            )
        }
    }
}



@Composable
private fun NeedsPriceContent(onOpenSettings: () -> Unit) {
    // Card content is a ColumnScope, so the icon, texts and button stack vertically, centred,
    // without an explicit Column.
    Card(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            Icons.Filled.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Theme.accent,
        )
        Text(
            t("Add your price per pack"),
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = Theme.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            t("Set what a pack costs you under Money saved in Settings, and this screen will work out what quitting is saving you."),
            color = Theme.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // The click goes straight to onOpenSettings. The test tag lets UI tests find this button.
        PrimaryButton(
            text = t("Open Settings"),
            modifier = Modifier.padding(top = 16.dp),
            tag = "open_settings",
            onClick = onOpenSettings,
        )
    }
}


/*
 * Draws a savings line chart on a Compose canvas: grid lines with value labels, a filled solid
 * line for recorded values, an optional dashed projection, an end marker with a label, and x-axis
 * labels. Every layer uses the same margins and the same savingsX and savingsY mapping, so all of
 * them line up. Two small helpers give the stop test and the increment for stepping through tick
 * values.
 */
private fun DrawScope.drawSavingsChart(
    values: List<Double>,
    yScale: Ticks,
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

    yScale.ticks.forEachIndexed { i, v ->
        drawLine(grid.copy(alpha = 0.7f), Offset(left, savingsChartY(bottom, top, yScale, v)), Offset(size.width, savingsChartY(bottom, top, yScale, v)), 1.dp.toPx())
        // tickLabels is read by tick index, so it needs at least as many entries as yScale.ticks.
        val text = textMeasurer.measure(tickLabels[i], labelStyle)
        drawText(text, topLeft = Offset(left - text.size.width - 6.dp.toPx(), savingsChartY(bottom, top, yScale, v) - text.size.height / 2f))
    }

    val line = Path().apply {
        actual.forEachIndexed { i, v ->
            if (i == 0) moveTo(savingsChartX(left, w, values, i), savingsChartY(bottom, top, yScale, v))
            else lineTo(savingsChartX(left, w, values, i), savingsChartY(bottom, top, yScale, v))
        }
    }
    // Area under the line, closed down to the zero (or lowest tick) baseline.
    val fill = Path().apply {
        addPath(line)
        lineTo(savingsChartX(left, w, values, actual.lastIndex), savingsChartY(bottom, top, yScale, maxOf(0.0, yScale.min)))
        lineTo(savingsChartX(left, w, values, 0), savingsChartY(bottom, top, yScale, maxOf(0.0, yScale.min)))
        close()
    }
    if (ahead.isNotEmpty()) {
        // Projection continues as a dashed line from the last actual point.
        val dashed = Path().apply {
            moveTo(savingsChartX(left, w, values, actual.lastIndex), savingsChartY(bottom, top, yScale, actual.last()))
            // The projection's indices continue from actual.size, so it follows on from the
            // recorded points on the same x scale.
            ahead.forEachIndexed { i, v ->
                lineTo(savingsChartX(left, w, values, actual.size + i), savingsChartY(bottom, top, yScale, v))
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
    drawCircle(accent, radius = 5.dp.toPx(), center = Offset(savingsChartX(left, w, values, actual.lastIndex), savingsChartY(bottom, top, yScale, actual.last())))
    val endText = textMeasurer.measure(endLabel, endStyle)
    // The label's right edge sits on the last point, but never left of the plot: at density 1, a
    // point at x=80 with a 60px label gives 20, which is raised to 44.
    val endX = (savingsChartX(left, w, values, actual.lastIndex) - endText.size.width).coerceAtLeast(left)
    val endY = (savingsChartY(bottom, top, yScale, actual.last()) - endText.size.height - 8.dp.toPx()).coerceAtLeast(0f)
    drawText(endText, topLeft = Offset(endX, endY))

    labels.forEachIndexed { i, label ->
        // Values without a tick have a blank label, which draws nothing, so it is not measured.
        if (label.isEmpty()) return@forEachIndexed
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
private fun niceTicksWithin(max: Double, step: Double, tick: Double): Boolean = tick <= max + step / 2

/**
 * Each tick is the previous one plus a fixed step.
 */
private fun niceTicksStep(step: Double, tick: Double): Double = tick + step
