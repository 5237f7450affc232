/*
 * Provides helpers for the money screen: rate text for the stats card, pixel mapping for the
 * savings chart, a measured stats-card height, and the choice of which cards to show.
 * onStatsSizeChanged writes a measured height into a shared MutableState that
 * moneyScreenStatsHeight later reads, so the height is only meaningful after a layout pass has
 * reported a size. The chart slot shows a price prompt instead of the chart when isPaid is true
 * but no price is set.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format

@Composable
private fun ExtraCard(item: AppModel.ExtraMoney) {
    val habit = item.extra.habit
    // Only Habit.POUCHES sets this flag for extraCardContent; every other habit passes false.
    val isPouches = habit == Habit.POUCHES
    // The Card's ColumnScope is passed on as this so extraCardContent can lay out its children
    // inside it.
    Card { extraCardContent(item, isPouches, this) }
}

@Composable
private fun NeedsPriceContent(onOpenSettings: () -> Unit) {
    // The card centres its children, and its scope is handed to needsPriceContent.
    Card(horizontalAlignment = Alignment.CenterHorizontally) { needsPriceContent(onOpenSettings, this) }
}
