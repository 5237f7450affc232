/*
 * Renders two settings cards: an app-lock switch bound to Settings.appLockEnabled, and text-size
 * controls. The text-size buttons route every change through one commit step, which clamps the
 * value, saves it to Settings and updates a local state copy that decides which buttons are
 * enabled.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.lock.WindowsHello

@Composable
private fun AppLockSection(appModel: AppModel) {
    // Each early return renders nothing, so the card is hidden when the capability is off or
    // Windows Hello is unavailable.
    if (!appModel.capabilities.allowsAppLock) return
    // remember runs the platform check once per composition rather than on every recomposition.
    val available = remember { WindowsHello.isWindows() && WindowsHello.isAvailable() }
    if (!available) return

    Card {
        SettingsSwitchRow(
            title = Strings.requireAuthentication,
            description = Strings.requireAuthenticationDescription,
            checked = Settings.appLockEnabled,
            onCheckedChange = { Settings.appLockEnabled = it },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TextSizeSection() {
    Card {
        // The state is seeded once from Settings.textScale and is what the enabled flags read, so
        // commit must update it alongside Settings.
        var scale by remember { mutableFloatStateOf(Settings.textScale) }

        fun commit(value: Float) {
            // Clamping before both writes keeps the saved scale and the displayed scale equal,
            // even when a step would overshoot a bound.
            val clamped = Settings.clampTextScale(value)
            Settings.textScale = clamped
            scale = clamped
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppButton(
                label = "A-",
                tone = AppButtonTone.SECONDARY,
                style = AppButtonStyle.COMPACT,
                enabled = Settings.canDecreaseTextScale(scale),
                onClick = { commit(scale - Settings.TEXT_SCALE_STEP) },
            ) {
                AppIcon(name = AppIconName.MINUS)
            }
            AppButton(
                label = "A+",
                tone = AppButtonTone.SECONDARY,
                style = AppButtonStyle.COMPACT,
                enabled = Settings.canIncreaseTextScale(scale),
                onClick = { commit(scale + Settings.TEXT_SCALE_STEP) },
            ) {
                AppIcon(name = AppIconName.PLUS)
            }
            // Reset is disabled while the scale already equals the default.
            AppOutlinedButton(
                label = "Reset",
                onClick = { commit(Settings.TEXT_SCALE_DEFAULT) },
                enabled = scale != Settings.TEXT_SCALE_DEFAULT,
                size = AppButtonSize.COMPACT,
            ) {
                AppIcon(name = AppIconName.REFRESH)
            }
        }
    }
}
