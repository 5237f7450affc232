/*
 * Renders the body of a card about what the habit costs. It has a headline row whose Change link
 * records a stats tap and then calls the supplied callback, and an optional breakdown of daily
 * cigarettes and pack price read from the app model. A yearly section is built from an optional
 * walk-down. Whether the user has paid decides if those yearly rows are shown plainly or blurred,
 * while the same rows lambda fills both branches.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.previewBlur
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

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
