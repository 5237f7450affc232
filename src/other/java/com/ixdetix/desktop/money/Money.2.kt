/*
 * Renders the money screen's savings line chart and two cards on Compose. SavingsChart reads theme
 * colours, turns real and projected points into plain Double series, and picks the date and money
 * labels outside the Canvas. It then hands everything to savingsChartDraw inside the DrawScope.
 * niceTicks sets the Y-axis limits. The card composables wrap their content functions in Card and
 * pass on its receiver scope.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.history.shortDateOf
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Card for the annual walk-down; the result counts as better when the saved amount is not negative. */
@Composable
private fun WalkDownCard(walkDown: MoneySaved.AnnualWalkDown) {
    val cheaper = walkDown.saved >= 0
    Card {
        walkDownCardContent(walkDown, cheaper, this)
    }
}
