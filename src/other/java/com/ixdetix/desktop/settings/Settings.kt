package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TextSizePreset
import com.ixdetix.desktop.TextSizeSettings
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.LockAfterPicker
import com.ixdetix.format.i18n.t
import com.ixdetix.license.SyncSetupCopy

@Composable
private fun ColumnScope.AppLockContent() {
    SectionHeader(t("App lock"))
    // Read for display; changes go through AppLockSettings' update calls in the callbacks.
    val lock = AppLockSettings
    SwitchRow(
        label = t("App lock"),
        checked = lock.isEnabled,
        onCheckedChange = { AppLockSettings.updateEnabled(it) },
        modifier = Modifier.padding(top = 10.dp),
    )
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(t("Unlock with"), color = Theme.textPrimary, fontSize = 16.sp)
        Text(t("Windows Hello"), color = Theme.textSecondary, fontSize = 14.sp)
    }
    Text(
        t("Keeps your check-ins and your photo off the screen if someone else uses this computer."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
    // The relock picker and its note show only while the lock is on. Turning it off hides them but
    // does not reset the relock choice.
    if (lock.isEnabled) {
        LockAfterPicker(
            selected = lock.relock,
            modifier = Modifier.padding(top = 16.dp),
            onSelected = { AppLockSettings.updateRelock(it) },
        )
        Text(
            t("The app always locks when it is opened fresh. The small always-on-top window is hidden while it is locked."),
            color = Theme.textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

@Composable
private fun ColumnScope.TextSizeSection() {
    SectionHeader(t("Text size"))
    Text(
        t("Changes every screen, in both windows. Saved on this device only."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
    )
    // The preset labels are drawn with the in-app text scale divided out of the font scale.
    val inAppScale = TextSizeSettings.preset.factor
    val density = LocalDensity.current
    // Only fontScale is changed and density is kept, so dp padding and shapes stay as they are.
    // Example: factor 1.25 over an incoming fontScale of 1.25 gives 1.0.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale / inAppScale)) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Entry order sets segment order; itemShape(index, size) rounds only the outer ends of
            // the first and last segments.
            TextSizePreset.entries.forEachIndexed { index, preset ->
                SegmentedButton(
                    selected = TextSizeSettings.preset == preset,
                    onClick = { TextSizeSettings.update(preset) },
                    shape = SegmentedButtonDefaults.itemShape(index, TextSizePreset.entries.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Theme.accent,
                        activeContentColor = Theme.onAccent,
                        inactiveContainerColor = Theme.background,
                        inactiveContentColor = Theme.textPrimary,
                    ),
                ) {
                    // Drawn under the adjusted density above, not the app-wide text scale.
                    Text(preset.label)
                }
            }
        }
    }
}

@Composable
private fun RowScope.DoneLabel() = Text(t("Done"), color = Theme.textSecondary)

@Composable
private fun CountryLabel() = Text(t("Country"), color = Theme.textPrimary, fontSize = 20.sp)

@Composable
private fun SearchCountriesPlaceholder() = Text(t("Search countries"), color = Theme.textSecondary)

@Composable
private fun SearchIcon() = Icon(Icons.Default.Search, null, tint = Theme.textSecondary)

@Composable
private fun UpdateSmokingLabel() = Text(t("Update what you smoke"), color = Theme.textPrimary)

@Composable
private fun PremiumLink() = Text(
    t("See what Premium offers"),
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Center,
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
)

// Title and numbered steps for setting up sync, taken from SyncSetupCopy.
@Composable
private fun SyncTitle() = Text(SyncSetupCopy.TITLE, color = Theme.textPrimary, fontSize = 20.sp)

/**
 * Steps are stacked 12 dp apart in the order SyncSetupCopy.STEPS lists them.
 */
@Composable
private fun SyncSteps() = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Numbering starts at 1, so the first step shows as "1. …".
    SyncSetupCopy.STEPS.forEachIndexed { index, step ->
        Text(t("%1\$d. %2\$s", index + 1, step), color = Theme.textPrimary, fontSize = 14.sp)
    }
}
