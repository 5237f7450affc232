/*
 * Draws a card that compares a yearly amount at the starting rate with the amount at the current
 * rate, then shows the difference between them. The sign of the saved value sets both the label
 * wording and the colour of the difference. The amount itself is always shown without a sign.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlin.math.abs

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
