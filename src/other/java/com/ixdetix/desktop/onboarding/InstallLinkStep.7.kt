/*
 * Builds the pieces of the install-link onboarding step: a continue button with a "maybe later"
 * link, a centred marketing line, and a column helper that places them. Both actions record a tap,
 * tell the controller, then call onContinue. The shared state only decides whether the button is
 * enabled.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy
import com.ixdetix.license.InstallLinkController

/**
 * Continue button and "maybe later" link; shown only during onboarding, not in settings.
 */
@Composable
private fun installLinkContinueButton(
    inSettings: Boolean,
    controller: InstallLinkController,
    onContinue: () -> Unit,
    stateDelegate: MutableState<InstallLinkState>
) {
    // Reading through the delegate means a change to the state's value recomposes this function.
    val state by stateDelegate
    // In settings this function draws nothing, so both controls belong to onboarding only.
    if (!inSettings) {
    PrimaryButton(
        text = InstallLinkCopy.continueLabel(),
        enabled = state.continueEnabled,
        onClick = {
            Stats.tap("install_link", "continue")
            controller.continued()
            onContinue()
        },
    )
    Text(
        text = InstallLinkCopy.maybeLaterLabel(),
        color = Theme.accent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable {
                // Unlike the button, the link is never disabled; it records the tap, calls
                // controller.maybeLater, then onContinue, in that order.
                Stats.tap("install_link", "maybe_later")
                controller.maybeLater()
                onContinue()
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
    }
}

@Composable
private fun installLinkMarketingText(appName: String) {
    // Keep the app name together and the last word bound to the one before it,
    // so the wrap can't strand a single word alone on a line.
    val marketing = InstallLinkCopy.marketing(appName)
        .replace(appName, appName.replace(' ', '\u00a0'))
        .replace(Regex(" (\\S+)$"), "\u00a0$1")
    Text(
        text = marketing,
        color = Theme.textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
}

@Composable
private fun ColumnScope.installLinkScaffoldContent(
    wide: Boolean,
    continueAndLater: @Composable () -> Unit,
    marketingLine: @Composable () -> Unit
) {
    // Only narrow layouts draw the continue controls here, and they always come before the
    // marketing line.
    if (!wide) continueAndLater()
    marketingLine()
}
