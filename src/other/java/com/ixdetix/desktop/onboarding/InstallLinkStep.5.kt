/*
 * A Compose onboarding step that lets the user open the app store or mail themselves an install
 * link, and lets them continue only once link mode has resolved. InstallLinkStep keeps an
 * InstallLinkState in Compose state and gives its setter to an InstallLinkController, together
 * with the send function and a tracking callback. The screen is redrawn from whatever state that
 * setter stores. Sends run on a coroutine scope tied to the composition. DeviceDrawing draws the
 * app icon inside a framed rounded square that serves as decoration.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Stats
import com.ixdetix.format.InstallLinkCopy
import com.ixdetix.license.InstallLinkController
import com.ixdetix.license.InstallLinkState
import kotlinx.coroutines.launch

/**
 * Shows one column. The store button and caption appear for Ready and Failed states. The email
 * card is hidden only while a Ready state awaits the check tap and the controller reports link.
 * The continue button's enabled flag comes from RequirementStep.linkModeResolved.
 */
@Composable
fun InstallLinkStep(
    /** Real mail send; may be null. */
    sendInstallLink: (suspend () -> Boolean)?,
    openAppStoreLink: suspend () -> Unit,
    /** Advance to the calendar step. Disabled until link mode has resolved. */
    onICanUpdate: () -> Unit,
) {
    // Starts as a fresh Ready() and is held with remember, not rememberSaveable. Apart from this
    // first value, it changes only through the setter passed to the controller.
    var state by remember { mutableStateOf<InstallLinkState>(InstallLinkState.Ready()) }
    // Keyed on sendInstallLink, so passing a different function builds a new controller. The
    // existing state value is kept when that happens.
    val controller = remember(sendInstallLink) {
        InstallLinkController(sendInstallLink, { e, p -> Stats.track(e, p) }, { state = it })
    }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition from the current state, so the continue button and the
    // hint under it always agree.
    val canUpdate = RequirementStep.linkModeResolved(state)

    // The appearance is reported only once, even when the step is shown again.
    val appearFired = rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs each time the step enters composition. The saved flag, restored by
    // rememberSaveable, is what stops a second report.
    LaunchedEffect(Unit) {
        if (!appearFired.value) {
            appearFired.value = true
            Stats.installLinkAppear()
        }
    }

    Column(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = Spacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RequirementStep.ChipBar(step = 2)

        DeviceDrawing(
            icon = painterResource("app_icon.png"),
            side = 88.dp,
            modifier = Modifier.semantics { invisibleToUser() },
        )

        Text(
            text = InstallLinkCopy.installLinkHeading(link = true),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        // State is copied into a local val so the type checks below can smart-cast it; the
        // delegated var cannot be smart-cast.
        when (val s = state) {
            is InstallLinkState.Ready, is InstallLinkState.Failed -> {
                // Both flags are false for Failed, so a failed state always shows the store button
                // in its normal form and the email card.
                val awaitingOpen = s is InstallLinkState.Ready && s.awaitingOpen
                val awaitingCheck = s is InstallLinkState.Ready && s.awaitingCheckTap
                val failed = s is InstallLinkState.Failed

                AppStoreButton(
                    onClick = suspend {
                        // The event is tracked before the store link is opened, so it is recorded
                        // even if opening suspends for a long time.
                        Stats.track(EventNames.APP_STORE_OPENED, linkedMapOf(EventProperties.REASON to "install_link_step"))
                        openAppStoreLink()
                    },
                    awaitingInstall = awaitingOpen,
                    onReengage = { Stats.storeLinkReopen(during = PHASE_DURING_OPEN_INSTALL_LINK) },
                )

                Text(
                    text = InstallLinkCopy.showAgainCaption(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                // The email form is hidden while the install check is pending for a sent link.
                if (!(awaitingCheck && controller.link)) Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Spacing.cornerRadius))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(Spacing.cornerRadius))
                        .padding(Spacing.cardPadding),
                ) {
                    val strings = LocalDesktopStrings.current
                    // Evaluates to false for Failed and for any Ready without success. Only Failed
                    // marks the field below as an error, and the confirmation text shows only when
                    // this is true.
                    val success = s is InstallLinkState.Ready && s.success
                    // The field shows s.to from state and sends edits to controller.setTo. Typed
                    // text appears only once the controller stores a state with the new address.
                    OutlinedTextField(
                        value = s.to,
                        onValueChange = controller::setTo,
                        label = { Text(strings.device.emailLabel) },
                        placeholder = { Text("name@example.com") },
                        prefix = { Text("\u2709  ") },  // ✉
                        singleLine = true,
                        enabled = !(s is InstallLinkState.Ready && s.sending),
                        isError = failed,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            scope.launch {
                                // Focus is cleared right after the send is launched, without
                                // waiting for it to finish.
                                controller.send()
                            }
                            focusManager.clearFocus()
                        }),
                        modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) controller.emailFocused() },
                    )

                    // The tap is recorded as send or send_again from the state at tap time, before
                    // the send starts.
                    Button(
                        onClick = {
                            Stats.tap("install_link", if (state.showsSendAgain) "send_again" else "send")
                            scope.launch {
                                controller.send()
                            }
                        },
                        enabled = s is InstallLinkState.Ready && !s.sending && controller.to.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (state.showsSendAgain) InstallLinkCopy.sendAgainLabel() else InstallLinkCopy.sendLabel(),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // The confirmation and the failure hint come from different state types, so at
                    // most one of them is shown at a time.
                    if (success == true) Text(
                        InstallLinkCopy.sentConfirmation(),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.secondary,
                    )

                    if (failed) Text(
                        InstallLinkCopy.failureHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // onICanUpdate can only fire once canUpdate is true; otherwise the button is disabled.
        Button(
            onClick = onICanUpdate,
            enabled = canUpdate,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(InstallLinkCopy.updateContinueLabel()) }

        // Swaps between the resolving hint and the continue hint on the same canUpdate flag that
        // enables the button above.
        Text(
            text = if (canUpdate) InstallLinkCopy.continueHint() else InstallLinkCopy.resolvingHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * All sizes scale with side. For side = 88.dp, the frame corner is 15.84.dp, the icon is 55.44.dp
 * and the icon corner is about 12.2.dp.
 */
@Composable
fun DeviceDrawing(icon: Painter, side: Dp, modifier: Modifier = Modifier) {
    // Clips to a rounded shape, fills it and draws its outline.
    fun Modifier.body(fill: Color, stroke: Dp, ink: Color, corner: Dp): Modifier =
        clip(RoundedCornerShape(corner)).background(fill).border(stroke, ink, RoundedCornerShape(corner))

    // The app icon at a fraction of the drawing's side, with proportionally rounded corners.
    @Composable
    fun app(of: Float, modifier: Modifier = Modifier) {
        // Crop fills the square fully, cutting off any part of non-square art that falls outside
        // it.
        Image(
            icon,
            contentDescription = null,
            modifier = modifier.size(side * of).clip(RoundedCornerShape(side * of * 0.22f)),
            contentScale = ContentScale.Crop,
        )
    }

    // The caller's modifier goes first, so semantics such as invisibleToUser apply to the whole
    // frame as well as the icon inside it.
    Box(
        modifier = modifier.size(side).body(
            fill = MaterialTheme.colorScheme.surface,
            stroke = 1.dp,
            ink = MaterialTheme.colorScheme.outline,
            corner = side * 0.18f,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // At 0.63 of the side, the centred icon leaves a margin of about 18.5% of the side on each
        // edge.
        app(of = 0.63f)
    }
}
