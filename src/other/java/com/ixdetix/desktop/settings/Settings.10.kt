/*
 * Shows a settings card whose switch turns anonymous usage-count sharing on or off; each toggle
 * updates a local copy of the Stats flag and then writes the new value back to Stats.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Stats

@Composable
private fun UsageSharingSection() {
    // Seeded from Stats once and then held locally, so the switch reflects a toggle at once
    // without re-reading Stats.
    var sharesUsageCounts by remember { mutableStateOf(Stats.isEnabled()) }
    Card {
        UsageSharingNote()
        Text(
            "Your data stays on your device. Turn this off to leave no trace of your counts.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.6f),
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the width the switch does not take, so the switch
            // sits at the row's end.
            Text("Share anonymous usage counts", modifier = Modifier.weight(1f))
            // The local state changes first, so the switch redraws from its own copy; Stats is not
            // read again while this section stays in composition.
            Switch(
                checked = sharesUsageCounts,
                onCheckedChange = {
                    sharesUsageCounts = it
                    Stats.setEnabled(it)
                },
            )
        }
    }
}
