/*
 * Renders the walk-down plan's step card, choosing its layout from one read of the model's paid
 * flag. Both layouts draw StepTable, but with different plans: the paid one shows the model's
 * visible quit plan, the other whatever cardPlan derives from the model.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.previewBlur
import com.ixdetix.format.i18n.t

/** Paid users get a scrollable step list; everyone else sees a blurred preview with an overlay. */
@Composable
fun StepsCard(appModel: AppModel, onOpenPlan: () -> Unit, modifier: Modifier = Modifier, areaHeight: Dp) {
    // Read once so the whole card follows a single value during this composition.
    val isPaid = appModel.isPaid
    Card(modifier = modifier) {
        CardTitle(t("Step by step"))
        if (isPaid) {
            // The fixed areaHeight plus vertical scroll keeps a long plan inside the card instead
            // of stretching it.
            Column(Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight).verticalScroll(rememberScrollState())) {
                StepTable(appModel, appModel.visibleQuitPlan)
            }
        } else {
            // Same height as the paid branch, so the card keeps its size whichever branch runs;
            // the Box stacks the overlay on the table.
            Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight)) {
                // Only this column is blurred, so the overlay drawn after it stays sharp.
                Column(Modifier.previewBlur(12.dp).fillMaxWidth()) {
                    StepTable(appModel, cardPlan(appModel))
                }
                // Drawn after the column, so it sits above it in the Box; its button only calls
                // onOpenPlan.
                PreviewOverlay {
                    TextButton(onClick = onOpenPlan) {
                        Text(t("Your full, day-by-day schedule — exactly the amount to take and when."))
                    }
                }
            }
        }
    }
}
