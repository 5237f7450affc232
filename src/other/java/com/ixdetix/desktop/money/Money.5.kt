/*
 * Draws the money stats card from AppModel's money figures: a large auto-sized total with a share
 * button, a row of period totals and, when a life forecast exists, a second row of running totals.
 * Payment state, read from hasMoneyReports, decides whether the real total is shown or a
 * placeholder with an upgrade pill over the divider. The only actions are the caller's onShare and
 * requestUpgrade on AppModel.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.BigCard
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.ShareIconButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t

/** The big stats card: the total with its share button, the period totals and, with a life
 *  forecast, the totals since you started. When you haven't paid, a "See {name's} savings" pill
 *  offers the upgrade. */
@Composable
private fun MoneyStatsCard(
    appModel: AppModel,
    name: String,
    onShare: () -> Unit,
    modifier: Modifier,
) {
    val money = appModel.money
    val periods = listOf(
        StatCell(t("Today"), money.today),
        StatCell(t("This week"), money.week),
        StatCell(t("This month"), money.month),
        StatCell(t("This year"), money.year),
    )
    // Built on every composition but only drawn in the life-forecast section at the end.
    val since = listOf(
        StatCell(t("So far"), money.sinceToday),
        StatCell(t("Saved"), money.savedTotal),
    )
    val isPaid = appModel.hasMoneyReports
    val saved = money.savedTotal
    // Unpaid users see "---" instead of the total, so the warm colour below never applies to them.
    val total = if (!isPaid) "---" else money.total

	    BigCard(modifier) {
	        // Total centred across the card, share button pinned to the right edge.
        Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
            // The colour turns warm only for a paid user with a negative savedTotal, for example
            // -12.5, and a null savedTotal counts as 0.0 and stays accent. The font steps down 1sp
            // at a time from 52sp to 24sp until the total fits on one line. The 44dp padding on
            // both sides keeps the text clear of the 34dp share button while leaving it centred.
            BasicText(
                total,
                style = TextStyle(
                    fontFamily = Theme.displaySerif,
                    fontWeight = FontWeight.Medium,
                    color = if (isPaid && (saved ?: 0.0) < 0.0) Theme.warm else Theme.accent,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                ),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 24.sp, maxFontSize = 52.sp, stepSize = 1.sp),
                modifier = Modifier.padding(horizontal = 44.dp),
            )
            ShareIconButton(
                onClick = onShare,
                modifier = Modifier.align(Alignment.CenterEnd),
                size = 34.dp,
            )
        }
        // The divider and the pill share one centred Box, so the pill sits over the middle of the
        // line rather than below it.
        Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            HorizontalDivider(color = Theme.divider.copy(alpha = 0.7f))
            // Under the 14-character cap, a 15-character possessive gives "See your savings".
            if (!isPaid) {
                // Short possessives go into the label; long or missing ones fall back to "your".
                val label = ProfileNameRules.possessive(name)
                    ?.takeIf { it.length <= 14 }
                    ?.let { t("See %1\$s savings", it) }
                    ?: t("See your savings")
                // remember(appModel) keeps one click lambda across recompositions and rebuilds it
                // only when appModel changes, and it requests the upgrade with location "money".
                PreviewPill(label, "show_savings", remember(appModel) { { appModel.requestUpgrade(location = "money") } })
            }
        }
        StatRow(periods, amountSize = 26)
	        // Without a life forecast the card ends after the period row.
	        if (appModel.hasLifeForecast) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp), color = Theme.divider.copy(alpha = 0.7f))
            Text(
                t("SINCE YOU STARTED"),
                color = Theme.textSecondary,
                fontSize = 11.sp,
                letterSpacing = labelTracking(1.2f),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
	            StatRow(since, amountSize = 24, modifier = Modifier.padding(top = 8.dp))
	        }
	    }
}
