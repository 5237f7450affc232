/*
 * Renders a set of selectable plan tiles. A tile is shown as selected when its productId equals
 * selectedId, and every tile reports clicks through the shared onSelect callback. The caller owns
 * the selection and must pass the new id back to update it. A null selectedId leaves every tile
 * unselected.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

// Lays out the offer plan tiles in a column: the first plan in a full-width tile,
// then an optional heading and the remaining plans side by side in a row.
@Composable
fun OfferPlanPicker(
    options: List<OfferPlanOption>,
    selectedId: String?,
    otherHeading: String? = null,
    onSelect: (String) -> Unit,
) {
    // An empty options list produces an empty column with nothing inside.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Primary plan large up top
        options.firstOrNull()?.let { primary ->
            PlanTile(
                option = primary, large = true,
                on = primary.productId == selectedId,
                modifier = Modifier.fillMaxWidth(), onSelect = onSelect,
            )
        }
        // The heading and the row appear only when there are at least two plans, so with a single
        // plan a given heading is dropped.
        if (options.size > 1) {
            otherHeading?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            // the rest sit in a row; tiles are the same height
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the width evenly: with four plans, the three remaining tiles
                // each get a third of the width left after the two 8 dp gaps. The row's
                // IntrinsicSize.Max height, together with fillMaxSize, stretches each tile to the
                // height of the tallest one.
                options.drop(1).forEach { opt ->
                    PlanTile(
                        option = opt, large = false,
                        on = opt.productId == selectedId,
                        modifier = Modifier.weight(1f).fillMaxSize(), onSelect = onSelect,
                    )
                }
            }
        }
    }
}
