/*
 * Provides helpers for the onboarding setup screens: a settings-hint area, a slot that shows the
 * widgets section only on narrow layouts, and graphics-layer transforms that fade content in while
 * sliding it into place. The layer helpers read an appear progress State; at 0 content is
 * transparent and raised by CONTENT_SLIDE_DP, and at 1 it is opaque and at rest.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

const val CONTENT_SLIDE_DP = 14f

@Composable
private fun settingsHintBox(alertsOn: Boolean, alertsDenied: Boolean, showsSettingsHint: MutableState<Boolean>) {
    // While alerts are off a fixed-height box is kept in place; the settings hint fills it
    // only when the hint was requested and notifications were denied.
    if (!alertsOn) {
        // Keeping 36 dp reserved even when no text shows stops the content below from jumping when
        // the hint appears.
        Box(modifier = Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.TopCenter) {
            if (showsSettingsHint.value && alertsDenied) {
                Text(
                    t("Notifications are turned off in your device\u2019s Settings. Turn Notifications on there."),
                    fontSize = 13.sp,
                    color = Theme.textSecondary,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.widgetsSlot(wide: Boolean, widgetsAndLater: @Composable () -> Unit) {
    // On narrow layouts the widgets section is hosted here; on wide layouts it is shown elsewhere.
    if (!wide) {
        widgetsAndLater()
    }
}

private fun GraphicsLayerScope.fadeSlideLayer1(appear: State<Float>) {
    alpha = appear.value
    // The offset is negative, so content starts above its rest position; for example, appear 0.5
    // gives minus 7 dp converted to pixels.
    translationY = -CONTENT_SLIDE_DP.dp.toPx() * (1f - appear.value)
}

private fun GraphicsLayerScope.fadeSlideLayer2(appear: State<Float>) {
    alpha = appear.value
    // Same fade and slide computation as fadeSlideLayer1.
    translationY = -CONTENT_SLIDE_DP.dp.toPx() * (1f - appear.value)
}
