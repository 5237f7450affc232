/*
 * Draws a full-screen unlock screen with an optional mark, a title, the last failure message and
 * an Unlock button, all of which call into or read from AppLockSettings. Both the button and an
 * automatic prompt start verification through AppLockSettings.verify().
 */
package com.ixdetix.desktop.lock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.rememberWelcomeMark
import com.ixdetix.format.i18n.t

@Composable
fun AppLockGate(autoPrompt: Boolean = true) {
    val mark = rememberWelcomeMark()
    Box(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null mark leaves out the image, with no placeholder in its place.
            mark?.let {
                Image(bitmap = it, contentDescription = null, modifier = Modifier.size(72.dp))
            }
            Text(t("The Long View"), color = Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The failure line appears only while lastFailureMessage is non-null.
            AppLockSettings.lastFailureMessage?.let {
                Text(it, color = Theme.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Box(modifier = Modifier.widthIn(max = 280.dp)) {
                // While isVerifying is true the button is disabled and shows the waiting label, so
                // a second verify() cannot be started from it.
                PrimaryButton(
                    text = if (AppLockSettings.isVerifying) t("Waiting for Windows...") else t("Unlock"),
                    enabled = !AppLockSettings.isVerifying,
                    onClick = { AppLockSettings.verify() }
                )
            }
        }
    }
    // Keyed on isLocked, the effect runs on first composition and again whenever isLocked changes,
    // and it prompts only while still locked.
    LaunchedEffect(AppLockSettings.isLocked) {
        if (autoPrompt && AppLockSettings.isLocked) AppLockSettings.verify()
    }
}
