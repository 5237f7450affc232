/*
 * Builds the desktop app's left navigation column from every Tab entry plus a fixed settings row.
 * The caller owns all state: it passes in the selected tab and whether settings is open, and gets
 * choices back through onSelect and onSettings. Each tap is logged with Stats.tap before its
 * callback runs.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.today.TourSpot
import com.ixdetix.desktop.today.tourSpot
import com.ixdetix.format.i18n.t

// Navigation column: a scrollable list of tab items, then a divider and the settings row.
@Composable
private fun Sidebar(
    selected: Tab?,
    isSettingsOpen: Boolean,
    onSelect: (Tab) -> Unit,
    onSettings: () -> Unit,
) {
    // IntrinsicSize.Max sizes the column to its widest child, and widthIn clamps that to between
    // 200 and 320 dp.
    Column(
        modifier =
            Modifier
                .tourSpot(TourSpot.NAV)
                .widthIn(min = 200.dp, max = 320.dp)
                .width(IntrinsicSize.Max)
                .fillMaxHeight()
                .background(Theme.cardBackground)
                .border(BorderStroke(1.dp, Theme.divider))
                .padding(horizontal = 12.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this inner column all leftover height, which keeps the divider and
        // settings row at the bottom. verticalScroll lets the tabs scroll when they overflow.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TlvSidebarIcon(modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(12.dp))

            // When selected is null, no tab is highlighted. Each tap is logged under "tabs" with
            // the enum name in lowercase.
            Tab.entries.forEach { tab ->
                SidebarItem(
                    tab = tab,
                    isSelected = tab == selected,
                    onClick = {
                        Stats.tap("tabs", tab.name.lowercase())
                        onSelect(tab)
                    },
                )
            }
        }

        // The divider and settings row sit outside the scrolling area, so they stay visible. Their
        // highlight comes only from isSettingsOpen, apart from selected.
        HorizontalDivider(color = Theme.divider)
        SidebarRow(
            icon = Icons.Outlined.Settings,
            label = t("Settings"),
            isSelected = isSettingsOpen,
            onClick = {
                Stats.tap("tabs", "settings")
                onSettings()
            },
        )
    }
}
