/*
 * Shows the install-link onboarding step by pairing a long-lived InstallLinkController with
 * Compose state. The controller is built once, gets this install's OS and language, and pushes
 * every new InstallLinkState through a callback that replaces the remembered ui value, which
 * recomposes the screen. A LaunchedEffect starts the controller when the step appears. The layout
 * receives the current state plus the controller and scope so its actions can drive the
 * controller.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.format.i18n.t
import com.ixdetix.license.InstallLinkClient
import com.ixdetix.license.InstallLinkController
import com.ixdetix.license.InstallLinkSender
import com.ixdetix.license.InstallLinkState
import java.util.Locale

@Composable
fun InstallLinkStep(
    onContinue: () -> Unit,
    source: String? = "setup",
    inSettings: Boolean = false,
    sender: InstallLinkSender? = InstallLinkClient,
) {
    val scope = rememberCoroutineScope()
    var ui by remember { mutableStateOf(InstallLinkState()) }
    // remember has no keys, so the controller is built once; later changes to source, sender or
    // the callbacks' captured values are not picked up.
    val controller = remember {
        // The OS and locale of this install go along with the link request.
        val os = if (DesktopOs.isLinux()) "linux" else "windows"
        val lang = Locale.getDefault().toLanguageTag()
        InstallLinkController(
            source,
            os,
            lang,
            sender,
            { event, props -> handleLinkResponse(event, props) },
            { s -> ui = s },
        )
    }
    // The Unit key runs this once per entry into composition, and the coroutine is cancelled when
    // the step leaves.
    LaunchedEffect(Unit) { runInstallLinkController(controller) }

    val appName = t("The Long View")
    val appIcon = painterResource("app_icon.png")
    // Hero art scales with the window height, clamped to 170–400 dp.
    val windowHeight = LocalWindowInfo.current.containerSize.height / LocalDensity.current.density
    // For example, 800 dp gives 288 dp, 400 dp gives 144 and is clamped to 170, and 1200 dp gives
    // 432 and is clamped to 400.
    val bigHeroSize = (windowHeight * 0.36f).coerceIn(170f, 400f).dp
    // big is always true here, so the large hero layout is always requested.
    val big = true
    BoxWithConstraints(Modifier.fillMaxSize()) {
        installLinkLayout(
            inSettings = inSettings,
            controller = controller,
            scope = scope,
            state = ui,
            appName = appName,
            onContinue = onContinue,
            big = big,
            windowHeight = windowHeight,
            bigHeroSize = bigHeroSize,
            icon = appIcon,
        )
    }
}
