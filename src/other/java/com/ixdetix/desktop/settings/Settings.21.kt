package com.ixdetix.desktop.settings

import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.format.i18n.t

// Card with a single switch that turns sharing of usage counts on or off.
@Composable
private fun UsageSharingSection() {
    // Read from the config only once, when first composed; the toggle handler writes both copies
    // so the switch and the config stay in step.
    var sharesUsageCounts by remember { mutableStateOf(TelemetryConfig.SHARES_USAGE_COUNTS) }
    Card {
        // The config is updated before onShareOptInChanged runs, so that call sees the new choice.
        SwitchRow(
            label = t("Help improve The Long View"),
            checked = sharesUsageCounts,
            onCheckedChange = { on ->
                sharesUsageCounts = on
                TelemetryConfig.SHARES_USAGE_COUNTS = on
                UsageTelemetry.onShareOptInChanged()
            },
        )
    }
}
