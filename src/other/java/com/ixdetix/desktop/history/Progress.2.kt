/*
 * Builds a progress statistics card and a cravings button bar in Compose. ProgressStatsCard reads
 * every figure from AppModel, derives a progress fraction and a set of StatCell values, then hands
 * them to BigCard through ProgressStatsCardLambda1 and ProgressStatsCardLambda2 for layout. Paid
 * and free tiers get different progress, won-back and saved cells. Users with a life forecast see
 * cigarette and pack counts, while others see counts in their own habit unit.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.BigCard
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.today.pluralText
import com.ixdetix.desktop.today.singularName
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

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
    else { val d = appModel.getTotalSmokeFreeDays(); StatCell(t("Progress"), Format.days(d), t("smoke-free")) }

    val freeCell = StatCell(t("Without %1\$s", pluralText(habit)), Format.days(appModel.getTotalSmokeFreeDays()), t("in total"))
    // The free tier shows the lifetime goal as what could be won, rather than the years recovered.
    val wonCell = if (isPaid) StatCell(t("Won back"), Format.winBackShort(recovered), t("of life"))
                  else { val h = Format.hero(goal); StatCell(t("Won back"), "${h.value} ${h.unit}", t("up for grabs")) }
    val savedText: String = when {
        // The free tier masks the amount. The paid tier shows compact money, or "--" when
        // moneySaved returns null.
        !isPaid -> "${Format.currencySymbol()}••"
        else -> appModel.moneySaved()?.let { Format.money(it, compact = true) } ?: "--"
    }
    // This is the only cell with a click action, which calls onOpenMoney.
    val savedCell = StatCell(t("Saved"), savedText, t("Money Saved ›"), onOpenMoney, "open_money")
    val packsText = Format.packs(MoneySaved.packsAvoided(avoided, perPack))

    // "Since tracking": days since tracking started plus how much was avoided.
    val daysCell = StatCell(null, Format.count(appModel.trackingStartedDaysAgo),
        if (appModel.trackingStartedDaysAgo == 1) t("day") else t("days"))
    // Unlike avoided, this value is not clamped, because its sign selects the wording below.
    val a = appModel.avoidedLeadingSinceTracking()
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
        val count = Format.count(kotlin.math.floor(kotlin.math.abs(a)))
        // For example, a = -2.7 shows "2" with "more than your usual", and a = 1.4 shows "1" with
        // the singular habit name.
        val unit = if (a < 0) t("more than your usual")
            else t("%1\$s not used", if (kotlin.math.floor(kotlin.math.abs(a)) == 1.0)
                singularName(habit) else pluralText(habit))
        listOf(daysCell, StatCell(null, count, unit))
    }

    // All derived values are passed to the content lambda together with BigCard's receiver scope.
    BigCard(modifier, header = { ProgressStatsCardLambda1(name) }) {
        ProgressStatsCardLambda2(hasLife, progressCell, wonCell, savedCell, isPaid, plan, stage, freeCell, sinceCells, onShare, fraction, appModel, this)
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
            align = TextAlign.Start)
        FitWords(t("Start a 3-minute timer ›"), Modifier.weight(1.6f), 14.sp, Theme.onAccent,
            FontWeight.Medium, align = TextAlign.End)
    }
}
