/*
 * Two private composables make up a notifications step in onboarding.
 * StayOnPlanNotificationsStatus shows either a label saying notifications are on or a tappable
 * pill to enable them. StayOnPlanWidgetsButton shows the continue button and a Maybe Later link.
 * When both are given the same answered state, tapping the pill sets it and unlocks the continue
 * button even if notifications stay off. showsSettingsHint is only written here, never read.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Emits two siblings with no container of its own, so the calling layout decides how they are
 * arranged.
 */
@Composable
private fun StayOnPlanWidgetsButton(
    alertsOn: Boolean,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    answered: MutableState<Boolean>,
) {
    // Continuing is allowed once notifications are on or the prompt was answered.
    PrimaryButton(
        text = t("Widgets"),
        enabled = alertsOn || answered.value,
        onClick = onContinue,
    )
    // Maybe Later is always clickable, whatever the notification state, so the step can be left
    // without answering.
    Text(
        t("Maybe Later"),
        modifier = Modifier.clickable(onClick = onMaybeLater).padding(vertical = 10.dp),
        color = Theme.accent,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
    )
}

@Composable
private fun StayOnPlanNotificationsStatus(
    alertsOn: Boolean,
    alertsDenied: Boolean,
    onTurnOn: () -> Unit,
    answered: MutableState<Boolean>,
    showsSettingsHint: MutableState<Boolean>,
) {
    if (alertsOn) {
        // A 23dp corner radius on a 46dp height gives a fully rounded pill; the on state is a
        // tinted label with no click handler.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp)).background(Theme.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(t("Notifications on"), color = Theme.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp)).background(Theme.accent).clickable {
                // This is set before the branch, so both the settings-hint path and the onTurnOn
                // path unlock the continue button.
                answered.value = true
                // When alerts were denied before, point the user to the system settings instead.
                if (alertsDenied) showsSettingsHint.value = true else onTurnOn()
            },
            contentAlignment = Alignment.Center,
        ) {
            Text(t("Enable Notifications"), color = Theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
