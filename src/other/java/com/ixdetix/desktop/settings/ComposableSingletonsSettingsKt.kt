/*
 * Holds the shared composable pieces of the settings screen: the app lock section, the text size
 * section with its preset buttons, and the small labels, icons and sync setup steps used by its
 * dialogs and fields. Each piece reads its state straight from singletons such as AppLockSettings
 * and TextSizeSettings and writes back through their update methods, so a tap changes the shared
 * setting, not local state. The text size section nests three lambdas: the section provides an
 * adjusted density, the row fills the width, and the row content builds one button per preset.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.HabitIcon
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TextSizePreset
import com.ixdetix.desktop.TextSizeSettings
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.LockAfterPicker
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.t
import com.ixdetix.license.SyncSetupCopy
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$SettingsKt` {
    internal val `lambda$2065503918`: @Composable () -> Unit = {
    }

    /**
     * Builds the app lock section. The switch reads AppLockSettings.isEnabled and passes changes
     * to updateEnabled; the remembered callback keeps one lambda instance across recompositions,
     * so SwitchRow is not handed a new callback on every pass. The relock picker and its note
     * below appear only while isEnabled reads true.
     */
    internal val `lambda$1704902246`: @Composable ColumnScope.() -> Unit = {
        SectionHeader(t("App lock"))
        SwitchRow(
            t("App lock"),
            AppLockSettings.isEnabled,
            remember { { enabled: Boolean -> AppLockSettings.updateEnabled(enabled) } },
            Modifier.padding(top = 10.dp),
            testTag = "app_lock",
        )
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            // Fixed two-line block: the label and the unlock method name are plain text, not
            // controls, so nothing is chosen here.
            Text(
                text = t("Unlock with"),
                color = Theme.textPrimary,
                fontSize = 16.sp,
            )
            Text(
                text = t("Windows Hello"),
                color = Theme.textSecondary,
                fontSize = 14.sp,
            )
        }
        Text(
            text = t("Hides your check-ins and your photo when someone else uses this computer."),
            modifier = Modifier.padding(top = 10.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        if (AppLockSettings.isEnabled) {
            // Passes the current relock choice in and sends picks to updateRelock; like the switch
            // callback, the handler is remembered so its identity stays stable across
            // recompositions.
            LockAfterPicker(
                AppLockSettings.relock,
                Modifier.padding(top = 16.dp),
                remember { { relock: AppLockRelock -> AppLockSettings.updateRelock(relock) } },
            )
            // An 11sp note, smaller than the 12sp description above, shown only together with the
            // picker.
            Text(
                text = t("The app always locks when freshly opened. The small always-on-top window is hidden while the app is locked."),
                modifier = Modifier.padding(top = 10.dp),
                color = Theme.textSecondary,
                fontSize = 11.sp,
            )
        }
    }

    /**
     * Draws one segmented button per TextSizePreset entry, in declaration order. A button is
     * selected when its entry equals TextSizeSettings.preset, so exactly one is marked while the
     * preset is one of the entries. itemShape(index, options.size) rounds only the outer ends of
     * the row: with three presets, index 0 gets the start corners, index 2 the end corners and
     * index 1 square sides.
     */
    internal val `lambda$_1680327095`: @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit = {
        val options = TextSizePreset.entries
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = TextSizeSettings.preset == option,
                onClick = remember(option) {
                    {
                        Stats.tap("settings", "text_size_" + option.name.lowercase(Locale.ROOT))
                        // Stores the new preset; both the selected flags above and the factor in
                        // the text size section read TextSizeSettings.preset.
                        TextSizeSettings.update(option)
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = Theme.accent,
                    activeContentColor = Theme.onAccent,
                    inactiveContainerColor = Theme.background,
                    inactiveContentColor = Theme.textPrimary,
                ),
                label = { Text(option.label) },
            )
        }
    }

    /**
     * Stretches the preset row to the full width and fills it with the per-preset buttons from
     * lambda$_1680327095.
     */
    internal val `lambda$_892859266`: @Composable () -> Unit = {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
            content = `lambda$_1680327095`,
        )
    }

    /**
     * Builds the text size section. The preset row is composed under a replaced LocalDensity that
     * keeps the pixel density but sets the font scale to the ambient font scale divided by the
     * current preset's factor. For example, an ambient font scale of 1.5 with a preset factor of
     * 1.25 gives the buttons a font scale of 1.2, while a factor of 1.0 leaves them unchanged.
     * Everything outside the row keeps the ambient density.
     */
    internal val `lambda$_283281090`: @Composable ColumnScope.() -> Unit = {
        SectionHeader(t("Text size"))
        Text(
            text = t("Changes every screen, in both windows."),
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        val inAppScale = TextSizeSettings.preset.factor
        val density = LocalDensity.current
        // Divides the in-app text scale out of the font scale for the preset buttons.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, density.fontScale / inAppScale),
            content = `lambda$_892859266`,
        )
    }

    /**
     * Takes RowScope, so it can fill any row-scoped content slot.
     */
    internal val `lambda$_116738873`: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Done"),
            color = Theme.textSecondary,
        )
    }

    /**
     * Title, placeholder and search icon for the country search. The icon below has a null content
     * description, so accessibility services skip it and rely on the placeholder text.
     */
    internal val `lambda$_347755634`: @Composable () -> Unit = {
        Text(
            text = t("Country"),
            color = Theme.textPrimary,
            fontSize = 20.sp,
        )
    }

    internal val `lambda$545713918`: @Composable () -> Unit = {
        Text(
            text = t("Search countries"),
            color = Theme.textSecondary,
        )
    }

    internal val `lambda$1497545757`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Theme.textSecondary,
        )
    }

    internal val `lambda$_498337228`: @Composable () -> Unit = {
        Text(
            text = t("Update what you smoke"),
            color = Theme.textPrimary,
        )
    }

    /**
     * Padded inside its own slot and centered. It sets no color, so it takes the content color of
     * whatever contains it.
     */
    internal val `lambda$_488725241`: @Composable () -> Unit = {
        Text(
            text = t("See the plans"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The title comes from SyncSetupCopy.TITLE as is, without passing through t.
     */
    internal val `lambda$_1450806482`: @Composable () -> Unit = {
        Text(
            text = SyncSetupCopy.TITLE,
            color = Theme.textPrimary,
            fontSize = 20.sp,
        )
    }

    internal val `lambda$_1795722227`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Numbers the sync setup steps from one, so index 0 becomes "1. " followed by the
            // step. The positional format "%1$d. %2$s" goes through t with the number and the
            // step, so a translation can reorder the pair. Steps are spaced 12dp apart.
            SyncSetupCopy.STEPS.forEachIndexed { index, step ->
                Text(
                    text = t("%1\$d. %2\$s", index + 1, step),
                    color = Theme.textPrimary,
                    fontSize = 14.sp,
                )
            }
        }
    }

    /**
     * Fixed 24dp cigarette habit icon.
     */
    internal val `lambda$381185047`: @Composable () -> Unit = {
        HabitIcon(
            Habit.CIGARETTES,
            24.dp,
        )
    }

    internal val `lambda$_984429679`: @Composable () -> Unit = {
        Text(
            text = t("Your name"),
            color = Theme.textSecondary,
        )
    }
}
