/*
 * Renders the body of a habit cost card: two rows comparing the cost at the start with the cost at
 * the current rate, then a verdict line with the amount. When walkDown is null, every figure falls
 * back to the result of dots, so the layout stays the same before any data exists. The isBetter
 * flag alone sets the wording and colour of the verdict.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlin.math.abs

// The habit cost card body: the two breakdown rows for the start and current rate,
// and the saving or extra-cost line with its amount.
@Composable
private fun HabitCostCard(walkDown: MoneySaved.AnnualWalkDown?, isBetter: Boolean) {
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
