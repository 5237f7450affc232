/*
 * Renders a card for one CravingDay that shows a count heading and then one row per trigger taken
 * from the triggers map. The map entries are sorted into display order once at the top of the
 * composition. Each row shows the trigger's icon, its label and its localized count. When the map
 * is empty, a hint line replaces the rows, but the heading still appears.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.today.icon
import com.ixdetix.desktop.today.label
import com.ixdetix.domain.CravingDay
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

/** Shows how many cravings got through and what set them off, most frequent trigger first. */
@Composable
fun CravingTriggersCard(cravings: CravingDay) {
    // Highest count comes first, and ties are ordered by rawValue so equal counts keep a fixed
    // order. For example, with rawValue order A before C, the counts {A:2, B:3, C:2} list as B, A,
    // C.
    val rows = cravings.triggers.entries.sortedWith(
        compareByDescending<Map.Entry<CravingTrigger, Int>> { it.value }
            .thenBy { it.key.rawValue },
    )
    Card(Modifier.fillMaxWidth()) {
        // The singular text is used only when beaten is exactly 1. Zero and every other value use
        // the plural format.
        Text(
            if (cravings.beaten == 1) t("1 craving got through") else t("%1\$d cravings got through", cravings.beaten),
            color = Theme.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Empty triggers leave the loop below with nothing to draw, so this hint is the only body
        // text.
        if (rows.isEmpty()) {
            Text(
                t("Pick what set one off next time, and that trigger shows here."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
        }
        for ((trigger, count) in rows) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon is marked decorative because the label beside it carries the meaning.
                Icon(trigger.icon, contentDescription = null, tint = Theme.accent, modifier = Modifier.size(22.dp))
                Text(trigger.label, color = Theme.textPrimary, fontSize = 16.sp)
                // The weighted spacer takes the leftover width and pushes the count to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    L10n.count(count),
                    color = Theme.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
