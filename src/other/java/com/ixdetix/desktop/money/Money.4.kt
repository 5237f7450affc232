/*
 * Lays out the money screen in one of two ways, picked from the width the surrounding box allows.
 * The wide layout is a scrolling column: the stats and habit-cost cards share a row, then comes
 * the savings chart or a prompt to set a price, then the extra cards for paid users. The narrow
 * layout hands four caller-supplied composable slots to AdaptiveTwoColumn.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.wantsTwoColumns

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
            spacing = 8.dp,
            left = {
                stats()
                chart()
            },
            right = {
                numbers()
                extras()
            },
        )
    }
}
