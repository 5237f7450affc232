/*
 * Builds the install-link onboarding screen. One remembered controller and one shared boolean
 * state go to both the form and the continue/later buttons. The window width chooses between a
 * wide scaffold and a narrower one. A drawing helper paints a dashed ring for the icon art.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixdetix.license.InstallLinkController
import com.ixdetix.license.InstallLinkSender

/**
 * Install-link step of the onboarding flow.
 *
 * With [inSettings] the step is shown inside settings and never uses the wide layout.
 */
@Composable
fun InstallLinkStep(
    onContinue: () -> Unit,
    source: String? = null,
    inSettings: Boolean = false,
    sender: InstallLinkSender? = null,
) {
    // The controller is rebuilt only when source or sender changes and is kept across other
    // recompositions.
    val controller = remember(source, sender) { InstallLinkController(source, sender) }
    val scope = rememberCoroutineScope()
    // This same MutableState instance reaches both the form and the buttons, so a change made by
    // one is seen by the other.
    val state = remember { mutableStateOf(false) }
    val appName = APP
    val big = !inSettings
    // Settings uses 520dp and onboarding uses 720dp; big is simply the inverse of inSettings.
    val height = if (inSettings) 520.dp else 720.dp
    val artSize = if (big) 300.dp else 236.dp
    val icon = painterResource("install_icon.png")

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The wide two-column layout is only used outside settings on large windows.
        val wide = !inSettings && maxWidth >= 900.dp
        val form: @Composable () -> Unit = {
            installLinkForm(controller, scope, state, appName)
        }
        val continueAndLater: @Composable () -> Unit = {
            continueAndLaterButtons(inSettings, controller, onContinue, state)
        }
        val marketingLine: @Composable () -> Unit = {
            marketingText(appName)
        }

        OnboardingScaffold(
            true,
            if (wide) 960.dp else 760.dp,
            if (wide) 960.dp else 760.dp,
            { installLinkIntro(wide, continueAndLater, marketingLine) },
        ) {
            installLinkDetails(
                inSettings, appName, big, wide, height, artSize,
                form = form,
                icon = icon,
                continueAndLater = continueAndLater,
            )
        }
    }
}

/** Faint dashed ring for the icon art; [turn] shifts the dash phase. */
private fun DrawScope.drawDashedRing(turn: Float, line: Color) {
    val c = Offset(size.width / 2, size.height / 2)
    val dash = PathEffect.dashPathEffect(
        floatArrayOf(5.dp.toPx(), 6.dp.toPx()),
        phase = (turn / 360f) * 11.dp.toPx() * 6,
    )
    drawCircle(
        line.copy(alpha = 0.40f),
        radius = size.width * 0.34f,
        center = c,
        style = Stroke(1.2f.dp.toPx(), pathEffect = dash),
    )
}
