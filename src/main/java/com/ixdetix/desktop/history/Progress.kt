/*
 * Builds the progress screen from the app model and keeps its UI flags in remembered Compose
 * state, so changing a flag recomposes the screen. The main layout is handed to
 * BoxWithConstraintsContent inside a themed BoxWithConstraints, along with callbacks that change
 * those flags. The quit plan, day editor and range log sheet are composed only while their flag or
 * day is set.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.BigCard
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.DayField
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.LocalStartCraving
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.QuickSelectChipRow
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.ShareIconButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.plan.QuitPlanDialog
import com.ixdetix.desktop.rememberShare
import com.ixdetix.desktop.rememberTap
import com.ixdetix.desktop.plan.QuitPlanDialog
import com.ixdetix.desktop.today.HealthTimelineSection
import com.ixdetix.desktop.today.pluralText
import com.ixdetix.desktop.today.singularName
import com.ixdetix.desktop.wantsTwoColumnsIn
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

@Composable
fun ProgressScreen(appModel: AppModel, onOpenMoney: () -> Unit) {
    val tapCraving = rememberTap("craving")
    // Null means no day editor is shown. A non-null key composes DayEditorSheet for that day, and
    // its dismissal sets the key back to null.
    val editingDay = remember { mutableStateOf<DayKey?>(null) }
    val rangeSheetOpen = remember { mutableStateOf(false) }
    var showingQuitPlan by remember { mutableStateOf(false) }

    val share = rememberShare(appModel)
    val startCraving = LocalStartCraving.current

    // The normalized profile name feeds both the possessive plan title and the screen content.
    val name = ProfileNameRules.normalized(ProfileName.get())
    val daysLogged = appModel.historyDays().size

    // Taps inside the quit plan are attributed to the "plan" area.
    if (showingQuitPlan) {
        CompositionLocalProvider(
            LocalTapArea provides "plan",
        ) { QuitPlanDialog(appModel, onDismiss = { showingQuitPlan = false }) }
    }

    // The event is logged before the flag is set, so every open request is tracked once.
    val openPlan = {
        Stats.track("feature_opened", mapOf("feature" to "quit_plan"))
        showingQuitPlan = true
    }

    val possessive = ProfileNameRules.possessive(name)
    // If possessive returns null, the generic title is used instead.
    val planTitle = possessive?.let { t("%1\$s Walk Down Plan", it) } ?: t("Your Walk Down Plan")

    // Wrapping this in a composable lambda lets the content compose RangeSheetExtras wherever it
    // places it. Its callback opens the range log sheet.
    val extras: @Composable () -> Unit = { ProgressScreenBody(daysLogged, appModel, rangeSheetOpen) }

    BoxWithConstraints(modifier = Modifier.background(Theme.background)) {
        // Passing this gives the content the BoxWithConstraints scope, so it can read the measured
        // constraints.
        progressScreenContent(
            tapCraving,
            startCraving,
            extras,
            appModel,
            name,
            share,
            onOpenMoney,
            planTitle,
            openPlan,
            editingDay,
        )
    }

    // The editor and the range sheet are drawn outside the screen's BoxWithConstraints.
    editingDay.value?.let { day -> DayEditorSheet(appModel, day, { editingDay.value = null }) }
    // The close callback clears the flag, which removes the sheet on the next recomposition.
    if (rangeSheetOpen.value) RangeLogSheet(appModel) { rangeSheetOpen.value = false }
}

/*
 * Builds a progress statistics card and a cravings button bar in Compose. ProgressStatsCard reads
 * every figure from AppModel, derives a progress fraction and a set of StatCell values, then hands
 * them to BigCard with ProgressTitle as its header and ProgressStatsCardContent as its body. Paid
 * and free tiers get different progress, won-back and saved cells. Users with a life forecast see
 * cigarette and pack counts, while others see counts in their own habit unit.
 */
@Composable
private fun ProgressStatsCard(appModel: AppModel, name: String, onShare: () -> Unit, onOpenMoney: () -> Unit, modifier: Modifier = Modifier) {
    val isPaid = appModel.isPaidTier
    val plan = appModel.visibleQuitPlan
    val today = appModel.todayKey()
    val forecast = appModel.forecast()
    val recovered = forecast?.recoveredYears ?: 0.0
    val hasLife = appModel.hasLifeForecast
    val habit = appModel.leadingHabit
    val goal = appModel.lifetimeGoalYears()
    // Clamped at zero so the cigarette and pack counts below never go negative.
    val avoided = maxOf(0.0, appModel.avoidedCigarettesSinceTracking())
    val perPack = appModel.settings.cigarettesPerPack

    // One-based plan day, capped at the plan length: 0 elapsed days gives day 1, and 40 elapsed
    // days in a 30-day plan gives 30. It is null when no plan is visible.
    val stage = plan?.let { minOf(it.elapsedDays(today) + 1, it.totalDays) }
    // A plan takes precedence over the life forecast: day 15 of 30 gives 0.5, and without a plan
    // 2.5 recovered of a 10-year goal gives 0.25. Clamping keeps the result in 0..1, and a zero
    // goal or no forecast gives 0.
    val fraction = (when {
        plan != null && stage != null -> stage.toFloat() / plan.totalDays.toFloat()
        hasLife && goal > 0.0 -> (recovered / goal).toFloat()
        else -> 0f
    }).coerceIn(0f, 1f)

    // The percentage uses integer division, so day 7 of 30 gives 700 / 30 = 23%.
    val progressCell = if (isPaid && plan != null && stage != null)
        StatCell(t("Progress"), "${stage * 100 / plan.totalDays}%", t("Day %1\$d of %2\$d", stage, plan.totalDays))
    else { val d = appModel.totalSmokeFreeDays; StatCell(t("Progress"), Format.days(d), t("smoke-free")) }

    val freeCell = StatCell(t("Without %1\$s", pluralText(habit)), Format.days(appModel.totalSmokeFreeDays), t("in total"))
    // The free tier shows the lifetime goal as what could be won, rather than the years recovered.
    val wonCell = if (isPaid) StatCell(t("Won back"), Format.winBackShort(recovered), t("of life"))
                  else { val h = Format.hero(goal); StatCell(t("Won back"), "${h.value} ${h.unit}", t("up for grabs")) }
    val savedText: String = when {
        // The free tier masks the amount. The paid tier shows compact money, or "--" when
        // moneySaved returns null.
        !isPaid -> "${Format.currencySymbol()}••"
        else -> appModel.moneySaved()?.let { Format.money(it, wholeUnits = true) } ?: "--"
    }
    // This is the only cell with a click action, which calls onOpenMoney.
    val savedCell = StatCell(t("Saved"), savedText, t("Money Saved ›"), onOpenMoney, "open_money")
    val packsText = Format.packs(MoneySaved.packsAvoided(avoided, perPack))

    // "Since tracking": days since tracking started plus how much was avoided.
    val daysCell = StatCell(null, Format.count(appModel.trackingStartedDaysAgo.toDouble()),
        if (appModel.trackingStartedDaysAgo == 1) t("day") else t("days"))
    // Unlike avoided, this value is not clamped, because its sign selects the wording below.
    val avoidedLeading = appModel.avoidedLeadingSinceTracking()
    val sinceCells: List<StatCell> = if (hasLife) {
        // Avoidance counted in cigarettes and packs, floored.
        listOf(
            daysCell,
            StatCell(null, Format.count(kotlin.math.floor(avoided)),
                if (avoided.toInt() == 1) t("cigarette not smoked") else t("cigarettes not smoked")),
            StatCell(null, packsText, if (packsText == "1") t("pack not smoked") else t("packs not smoked")),
        )
    } else {
        // No cigarette baseline: report the floored amount in the user's own habit unit;
        // a negative value means more than usual.
        val count = Format.count(kotlin.math.floor(kotlin.math.abs(avoidedLeading)))
        // For example, -2.7 shows "2" with "more than your usual", and 1.4 shows "1" with
        // the singular habit name.
        val unit = if (avoidedLeading < 0) t("more than your usual")
            else t("%1\$s not used", if (kotlin.math.floor(kotlin.math.abs(avoidedLeading)) == 1.0)
                singularName(habit) else pluralText(habit))
        listOf(daysCell, StatCell(null, count, unit))
    }

    // All derived values are passed to the content lambda together with BigCard's receiver scope.
    BigCard(modifier, header = { ProgressTitle(name) }) {
        ProgressStatsCardContent(hasLife, progressCell, wonCell, savedCell, isPaid, plan, stage, freeCell, sinceCells, onShare, fraction, appModel)
    }
}

/** "Cravings? Start a 3-minute timer ›" bar; clicking it calls [onClick]. */
@Composable
private fun CravingsBar(onClick: () -> Unit) {
    // Clipping comes before the background so the fill takes the control shape, and the whole
    // padded row is the click target.
    Row(Modifier.fillMaxWidth().clip(Theme.controlShape).background(Theme.accentInk)
        .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The 1 to 1.6 weights split the row width between the prompt and the action text.
        FitWords(t("Cravings?"), Modifier.weight(1f), 16.sp, Theme.onAccent, FontWeight.Bold,
            textAlign = TextAlign.Start)
        FitWords(t("Start a 3-minute timer ›"), Modifier.weight(1.6f), 14.sp, Theme.onAccent,
            FontWeight.Medium, textAlign = TextAlign.End)
    }
}


/*
 * Lays out parts of the progress screen. The stats column stacks a stats card, a cravings bar and
 * the walk-down plan card. The steps column reports a tapped day by writing its key into a
 * MutableState owned by the caller, which reads it to open that day for editing.
 */
/*
 * Composable sections of the progress screen: the walk-down plan section,
 * the stats and cravings column, and the steps column, along with the small handlers
 * that pick a day for editing.
 */
@Composable
private fun walkDownPlanSection(
    appModel: AppModel,
    planTitle: String,
    openPlan: () -> Unit,
    name: String,
) = WalkDownPlanCard(
        appModel,
        planTitle,
        openPlan,
        ProfileNameRules.possessive(name),
    )

private fun editDayFromPlan(editingDay: MutableState<DayKey?>, key: DayKey) {
    editingDay.value = key
}

@Composable
private fun ColumnScope.statsColumn(
    appModel: AppModel,
    name: String,
    share: () -> Unit,
    onOpenMoney: () -> Unit,
    tapCraving: () -> Unit,
    startCraving: () -> Unit,
    planTitle: String,
    openPlan: () -> Unit,
) {
    ProgressStatsCard(
        appModel = appModel,
        name = name,
        onShare = share,
        onOpenMoney = onOpenMoney,
    )

    // The click lambda is rebuilt only when either callback changes, and it runs tapCraving, logs
    // the event, then startCraving, in that order.
    CravingsBar(
        onClick = remember(tapCraving, startCraving) {
            { tapCraving(); Stats.track("craving_started"); startCraving() }
        },
    )
    // The plan card is labelled with the possessive form of the name.
    WalkDownPlanCard(
        appModel,
        planTitle,
        openPlan,
        ProfileNameRules.possessive(name),
    )
}

private fun editDayFromSteps(editingDay: MutableState<DayKey?>, key: DayKey) {
    editingDay.value = key
}

@Composable
private fun ColumnScope.stepsColumn(
    appModel: AppModel,
    extras: @Composable () -> Unit,
    editingDay: MutableState<DayKey?>,
) {
    // Remembered without keys, the handler keeps the editingDay passed on first composition.
    StepsAndDaysCard(
        appModel,
        remember { { key: DayKey -> editDayFromSteps(editingDay, key) } },
    )
    // Extras render beneath the steps card.
    extras()
}


/*
 * Builds the progress screen's content and picks one of two layouts from the result of
 * wantsTwoColumnsIn(). Both branches pass the same callbacks and AppModel down to the same cards.
 * The only state written here is editingDay, which is owned by the caller and set when DaysCard
 * reports a day.
 */
/**
 * Content of the progress screen.
 *
 * When there is room for two columns it is laid out as:
 *
 *     [ ControlTimeCard ][ CostCard ]          ← stretched to equal height
 *     [ CravingsBar                 ]
 *     [ StepsCard       ][ DaysCard ]          ← equal-width columns
 *     [ extras                      ]
 *
 * Otherwise the cards go into an [AdaptiveTwoColumn].
 */
@Composable
private fun BoxWithConstraintsScope.progressScreenContent(
    tapCraving: () -> Unit,
    startCraving: () -> Unit,
    extras: @Composable () -> Unit,
    appModel: AppModel,
    name: String,
    share: () -> Unit,
    onOpenMoney: () -> Unit,
    planTitle: String,
    openPlan: () -> Unit,
    editingDay: MutableState<DayKey?>
) {

    if (wantsTwoColumnsIn(this)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The two top cards are stretched to the same height; the CravingsBar follows underneath them.
            EqualHeightRow(Modifier.fillMaxWidth(), gap = 20.dp, { ProgressStatsCard(appModel, name, share, onOpenMoney) }) { walkDownPlanSection(appModel, planTitle, openPlan, name) }
            // The lambda calls tapCraving, then records "craving_started", then calls
            // startCraving, in that order. The narrow branch repeats it, so any change must be
            // made in both places.
            CravingsBar({ tapCraving(); Stats.track("craving_started"); startCraving() })
            // Unlike the row above, Alignment.Top lets each card keep its own height instead of
            // being stretched.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Equal weights on both children split the width left after the 20dp gap evenly.
                // For example, a 1000dp row gives each card 490dp.
                StepsCard(appModel, openPlan, Modifier.weight(1f))
                // Storing the chosen day in the caller's MutableState lets the caller react, for
                // example to open an editor. Nothing here clears it.
                DaysCard(appModel, { editingDay.value = it }, Modifier.weight(1f))
            }
            extras()
        }
    } else {
        // This branch adds no scroll or padding itself and passes no width modifiers, so StepsCard
        // and DaysCard use their defaults.
        AdaptiveTwoColumn(primary = {
            ProgressStatsCard(appModel, name, share, onOpenMoney)
            walkDownPlanSection(appModel, planTitle, openPlan, name)
            CravingsBar({ tapCraving(); Stats.track("craving_started"); startCraving() })
            StepsCard(appModel, openPlan)
        }) {
            DaysCard(appModel, { editingDay.value = it })
            extras()
        }
    }
}


/*
 * Draws the body of a progress card inside a column: a capsule progress bar filled to a given
 * fraction next to a share button, a row with the tracking start date and the plan's quit day, a
 * row of headline stat cells, and a divided "since you started" group of stat cells. Everything
 * shown comes from the parameters and from AppModel's trackingStartDay and quitPlan; nothing is
 * stored between recompositions.
 */
// Body of the progress stats card: the progress bar with its share button, the start and
// quit dates, and the rows of stat cells.
@Composable
private fun ColumnScope.ProgressStatsCardContent(
    hasLife: Boolean,
    progressCell: StatCell,
    wonCell: StatCell,
    savedCell: StatCell,
    isPaid: Boolean,
    plan: QuitPlan?,
    planDay: Int?,
    freeCell: StatCell,
    since: List<StatCell>,
    onShare: () -> Unit,
    fraction: Float,
    appModel: AppModel,
) {
    // Full-width capsule bar with a compact share button at the end.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey track takes all width left after the share button and the 10 dp gap; clipping
        // to 50% corners makes its ends fully round.
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(Theme.divider.copy(alpha = 0.5f))
        ) {
            // The accent fill spans the given fraction of the track's width, so 0.25 colours the
            // left quarter and 0 shows only the track.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Theme.accent))
        }
        ShareIconButton(onClick = onShare, size = 34.dp)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    ) {
        // With no start day the text is empty but still takes the weighted width, so the quit-day
        // label stays at the right edge.
        Text(
            appModel.trackingStartDay?.let { t("Started %1\$s", shortDate(it)) } ?: "",
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        // This label reads appModel.quitPlan rather than the plan parameter and is left out when
        // there is no plan or no end day.
        appModel.quitPlan?.endDay?.let {
            Text(
                t("Quit day %1\$s", shortDate(it)),
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    // With hasLife three cells show; otherwise two, and progressCell appears only if paid with
    // both a plan and a plan day, so isPaid with a null planDay gives freeCell and savedCell.
    val cells = if (hasLife) listOf(progressCell, wonCell, savedCell) else listOf(
        if (isPaid && plan != null && planDay != null) progressCell else freeCell,
        savedCell
    )
    StatRow(cells, valueSize = 30, modifier = Modifier.padding(top = 12.dp))

    // Since-you-started group.
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.7f), modifier = Modifier.padding(vertical = 14.dp))
    Text(
        t("SINCE YOU STARTED"), color = Theme.textSecondary, fontSize = 11.sp,
        letterSpacing = labelTracking(1.2f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )
    StatRow(since, valueSize = 24, modifier = Modifier.padding(top = 8.dp))

}


/*
 * Builds the title block for the progress screen from a profile name alone, with no shared state.
 * The possessive lookup from ProfileNameRules picks both the first line's text and its color. The
 * fixed, localized heading goes beneath it, and both lines use the display serif at 32sp.
 */
/**
 * A two-line title: the profile's possessive name over "Progress".
 * Falls back to "Your" / "Progress" when the name has no possessive form.
 */
@Composable
private fun ProgressTitle(name: String) {
    // The name line fills the width, so FitWords can shrink it from 32sp down to 12sp. The heading
    // keeps 32sp and is cut to one line. The possessive is looked up twice, once for the text and
    // once for the color, so both choices follow the same null check.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In the accent color; without a possessive form it falls back to "Your"
        // in the primary text color.
        FitWords(
            ProfileNameRules.possessive(name) ?: t("Your"),
            modifier = Modifier.fillMaxWidth(),
            fontSize = 32.sp,
            color = if (ProfileNameRules.possessive(name) != null) Theme.accentInk else Theme.textPrimary,
            fontWeight = FontWeight.Medium,
            lineHeight = 38.sp,
            floor = 12.sp,
            fontFamily = Theme.displaySerif,
        )
        // Single-line heading under the name.
        Text(
            t("Progress"),
            color = Theme.textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif,
            maxLines = 1,
            modifier = Modifier.semantics { heading() },
        )
    }
}


@Composable
private fun ProgressScreenBody(
    daysLogged: Int, appModel: AppModel,
    isRangeSheetOpen: MutableState<Boolean>
) {
    // The range card appears only once more than one day has been logged.
    if (daysLogged > 1) {
        // The unkeyed `remember` keeps one lambda across recompositions, and it holds the first
        // `isRangeSheetOpen` object it was given.
        val onLogRange = remember {
            { Stats.tap("history", "log_range"); isRangeSheetOpen.value = true }
        }
        RangeLogCard(onLogRange)
    }
    val cravings = appModel.ledger.allCravings
    // The triggers card is skipped when the ledger holds no cravings.
    if (!cravings.isEmpty) CravingTriggersCard(cravings)
    if (appModel.hasLifeForecast) {
        // Keying on `appModel` rebuilds the upgrade callback whenever a different model is passed
        // in.
        HealthTimelineSection(
            appModel.totalSmokeFreeDays, appModel.smokeFreeDaysAscending,
            appModel.capabilities.allowsHealthTimeline,
            remember(appModel) { { appModel.requestUpgrade(feature = "health_timeline") } },
        )
    }
}

@Composable
private fun ProgressStatsSection(
    appModel: AppModel,
    name: String,
    onShare: () -> Unit,
    onOpenMoney: () -> Unit
) {
    // Forwards all arguments unchanged to `ProgressStatsCard`.
    ProgressStatsCard(appModel, name, onShare, onOpenMoney)
}

@Composable
private fun QuitPlanDialogHost(
    appModel: AppModel,
    isShowingQuitPlan: MutableState<Boolean>
) {
    // Dismissing only clears the shared flag, and the caller decides from that flag whether to
    // keep composing this host.
    val onDismiss = remember { { isShowingQuitPlan.value = false } }
    QuitPlanDialog(appModel, onDismiss)
}


// ----- day-edit dialog -----

/**
 * The day-correction entry: prefilled with the day's current value, edited with a stepper and
 * quick-select chips. Saving logs the count for that day.
 */
@Composable
fun DayEditorSheet(appModel: AppModel, day: DayKey, onDismiss: () -> Unit) {
    // Keyed on the day, so the prefill and the logged/pending note are read once when the editor
    // opens and stay fixed while the count is edited; picking a different day reads fresh values.
    val (initialCigarettes, wasLogged) = remember(day) { appModel.historyEntry(day) }
    // Also keyed on the day, so the stepper resets to that day's value rather than carrying over
    // the previous day's edit.
    var count by remember(day) { mutableDoubleStateOf(initialCigarettes) }

    // Preset counts offered as quick-select chips.
    val quickValues = listOf(0.0, 5.0, 10.0, 15.0, 20.0, 30.0)

    // Only Save writes anything: it logs the count and then closes, while Cancel and an outside
    // tap close without logging.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PrimaryButton(t("Save")) { appModel.logDay(count, day); onDismiss() } },
        dismissButton = { TextLinkButton(t("Cancel"), onDismiss) },
        title = { Text(Format.fullDayLabel(day), color = Theme.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                    t("What actually happened this day? You can correct any past day any time."),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                )
                // Reflects the state when the editor opened, not the count now in the stepper.
                Text(
                    if (wasLogged) t("Currently logged.")
                    else t("Currently pending, presumed your baseline."),
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                )
                CigaretteCountStepper(
                    count = count,
                    onChange = { count = it },
                    label = t("Cigarette count for this day"),
                )
                QuickSelectChipRow(quickValues, count) { count = it }
            }
        },
        containerColor = Theme.background,
    )
}

// ----- bulk-range entry dialog -----

/**
 * Logs one cigarette count onto every day in a picked range, inclusive. The count starts at zero,
 * and both ends are bounded by the tracking start day and today.
 */
@Composable
private fun RangeLogSheet(appModel: AppModel, onDismiss: () -> Unit) {
    // With no tracking start day the earliest and latest bounds are both today, so the range can
    // only cover today.
    val earliestDay = appModel.trackingStartDay ?: appModel.todayKey()
    val latestDay = appModel.todayKey()

    // These three values are remembered without keys, so they last only while the sheet is shown;
    // closing it removes it from composition, and reopening starts again at the full range with a
    // count of zero.
    var fromDay by remember { mutableStateOf(earliestDay) }
    var throughDay by remember { mutableStateOf(latestDay) }
    var count by remember { mutableDoubleStateOf(0.0) }

    // Preset counts offered as quick-select chips.
    val quickValues = listOf(0.0, 5.0, 10.0, 15.0, 20.0, 30.0)
    // The day fields bound each end separately but not against each other, so an end before the
    // start has to be caught here.
    val isRangeValid = fromDay <= throughDay

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(t("Save"), enabled = isRangeValid) {
                // Both ends are inclusive, so picking the same day for From and Through logs
                // exactly one day.
                appModel.logRange(count, fromDay, throughDay)
                onDismiss()
            }
        },
        dismissButton = { TextLinkButton(t("Cancel"), onDismiss) },
        title = { Text(t("Log several days at once"), color = Theme.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                    t("For a run of days you didn't check in for, like a stretch you stopped logging and came back from. Every day in this range gets set to the same count."),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // Both ends share the same earliest-to-latest bounds; only the validity check
                    // keeps From on or before Through.
                    DayField(t("From"), fromDay, earliestDay, latestDay) { fromDay = it }
                    DayField(t("Through"), throughDay, earliestDay, latestDay) { throughDay = it }
                }
                // Shown exactly when Save is disabled, so the user can see why.
                if (!isRangeValid) {
                    Text(t("Pick an end date on or after the start date."), color = Theme.textSecondary, fontSize = 12.sp)
                }
                CigaretteCountStepper(
                    count = count,
                    onChange = { count = it },
                    label = t("Cigarette count for this range"),
                )
                QuickSelectChipRow(quickValues, count) { count = it }
            }
        },
        containerColor = Theme.background,
    )
}



/** Card that opens the sheet for filling a run of days at once. */
@Composable
private fun RangeLogCard(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Theme.cardShape)
            .background(Theme.cardBackground)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative only; the card's text carries its meaning for screen readers.
        Icon(
            Icons.AutoMirrored.Filled.EventNote,
            contentDescription = null,
            modifier = Modifier.width(28.dp),
            tint = Theme.accent,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                t("Log several days at once"),
                color = Theme.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                t("Coming back after time away? Set a whole stretch of days in one go."),
                modifier = Modifier.padding(top = 3.dp),
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Theme.textSecondary)
    }
}
