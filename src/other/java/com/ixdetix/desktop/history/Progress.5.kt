/*
 * Builds the progress screen's content and picks one of two layouts from the result of
 * wantsTwoColumnsIn(). Both branches pass the same callbacks and AppModel down to the same cards.
 * The only state written here is editingDay, which is owned by the caller and set when DaysCard
 * reports a day.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.wantsTwoColumnsIn
import com.ixdetix.domain.DayKey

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

    if (wantsTwoColumnsIn()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The two top cards are stretched to the same height; the CravingsBar follows underneath them.
            EqualHeightRow(Modifier.fillMaxWidth(), spacing = 20.dp, { ControlTimeCard(appModel, name, share, onOpenMoney) }) { CostCard(appModel, planTitle, openPlan, name) }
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
        AdaptiveTwoColumn(spacing = 8.dp, first = {
            ControlTimeCard(appModel, name, share, onOpenMoney)
            CostCard(appModel, planTitle, openPlan, name)
            CravingsBar({ tapCraving(); Stats.track("craving_started"); startCraving() })
            StepsCard(appModel, openPlan)
        }) {
            DaysCard(appModel, { editingDay.value = it })
            extras()
        }
    }
}
