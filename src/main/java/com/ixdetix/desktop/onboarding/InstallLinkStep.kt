/*
 * Shows the install-link onboarding step by pairing a long-lived InstallLinkController with
 * Compose state. The controller is built once, gets this install's OS and language, and pushes
 * every new InstallLinkState through a callback that replaces the remembered ui value, which
 * recomposes the screen. A LaunchedEffect starts the controller when the step appears. The layout
 * receives the current state plus the controller and scope so its actions can drive the
 * controller.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy
import com.ixdetix.format.OrbitPlacement
import com.ixdetix.format.i18n.t
import com.ixdetix.license.InstallLinkClient
import com.ixdetix.license.InstallLinkController
import com.ixdetix.license.InstallLinkSender
import com.ixdetix.license.InstallLinkState
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun InstallLinkStep(
    onContinue: () -> Unit,
    source: String? = "setup",
    inSettings: Boolean = false,
    sender: InstallLinkSender? = InstallLinkClient,
) {
    val scope = rememberCoroutineScope()
    val ui = remember { mutableStateOf(InstallLinkState()) }
    // remember has no keys, so the controller is built once; later changes to source, sender or
    // the callbacks' captured values are not picked up.
    val controller = remember {
        // The OS and locale of this install go along with the link request.
        val os = if (DesktopOs.isLinux) "linux" else "windows"
        val lang = Locale.getDefault().toLanguageTag()
        InstallLinkController(
            source ?: InstallLinkClient.SOURCE_SETUP,
            os,
            lang,
            sender ?: InstallLinkClient,
            { event, props -> Stats.track(event, props) },
            { s -> ui.value = s },
        )
    }
    // The Unit key runs this once per entry into composition, and the coroutine is cancelled when
    // the step leaves.
    LaunchedEffect(Unit) { installLinkShown(controller) }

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

/*
 * Renders the email part of an onboarding step that sends an install link: an email field, a send
 * button and a one-line outcome slot beneath them. All three read one shared
 * MutableState<InstallLinkState>. Typing goes to the controller's edit, the first focus to
 * emailFocused, and clicks send through the controller on the IO dispatcher. The
 * outcome slot then picks its text from flags on that same state, so whatever code updates the
 * state decides what appears.
 */
/** The email field, the send button and the outcome line under them. */
@Composable
private fun InstallLinkFields(
    controller: InstallLinkController,
    scope: CoroutineScope,
    state: androidx.compose.runtime.MutableState<InstallLinkState>,
    appName: String,
) {
    // The change handler is remembered per controller, so recomposition keeps one bound reference
    // until a different controller is passed. The sent tag shows as the trailing icon only while
    // showsSentTag is true.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The email field feeds the controller's `edit`; its chrome is token-coloured.
        OutlinedTextField(
            value = state.value.email,
            onValueChange = remember(controller) { InstallLinkEdit(controller) },
            singleLine = true,
            trailingIcon = if (state.value.showsSentTag) ({ SentTag() }) else null,
            placeholder = { InstallPlaceholderText() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .onFocusChanged { if (it.isFocused) controller.emailFocused() },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Theme.accent,
                unfocusedBorderColor = Theme.divider,
                focusedContainerColor = Theme.cardBackground,
                unfocusedContainerColor = Theme.cardBackground,
                focusedTextColor = Theme.textPrimary,
                unfocusedTextColor = Theme.textPrimary,
                cursorColor = Theme.accent,
            ),
        )
        // sendIsDull changes only the container colour, to the accent at 35% alpha; it does not
        // disable the button, so every click still reaches the controller's send.
        Button(
            onClick = { scope.launch { installLinkSendOnIo(controller) } },
            modifier = Modifier.fillMaxWidth(),
            shape = Theme.controlShape,
            colors = ButtonDefaults.buttonColors(
                // A dimmed accent while sending is not yet useful.
                containerColor = if (state.value.sendIsDull) Theme.accent.copy(alpha = 0.35f) else Theme.accent,
                contentColor = Theme.onAccent,
            ),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            // The label takes the same state, so it recomposes along with the field and the
            // outcome line.
            SendLabel(state)
        }
        // The thanks / failure / invalid line sits under the button.
        SentOutcomeLine(state, appName)
    }
}

/** The send button's label: "Send", or "Send Again" once a link was sent. */
@Composable
private fun SendLabel(state: MutableState<InstallLinkState>) {
    Text(if (state.value.showsSendAgain) InstallLinkCopy.sendAgainLabel() else InstallLinkCopy.sendLabel(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The one-line outcome slot under the button: the thanks line, the failure line, the
 * invalid-email line, or a blank reservation.
 */
@Composable
private fun SentOutcomeLine(state: androidx.compose.runtime.MutableState<InstallLinkState>, appName: String) {
    // The minimum height of 36dp keeps the slot's space even when no line is shown, so the column
    // does not jump when an outcome appears or clears.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        val line: String?
        when {
            state.value.showsThanks -> {
                // Spaces inside the app name become non-breaking so the name never wraps
                // across lines.
                line = InstallLinkCopy.thanks(appName)
                    .replace(appName, appName.replace(' ', '\u00a0'))
            }
            state.value.showsFailure -> {
                line = InstallLinkCopy.failed()
            }
            // The invalid-email line shows only when neither thanks nor failure is active.
            state.value.invalidShown -> {
                line = InstallLinkCopy.invalid()
            }
            else -> {
                // Null draws nothing but keeps the reserved height.
                line = null
            }
        }
        if (line != null) {
            // Only the thanks line uses the accent colour; the failure and invalid lines use the
            // secondary text colour.
            Text(
                text = line,
                color = if (state.value.showsThanks) Theme.accent else Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * The step's layout: the content (title, device art, the form) and, below it, the continue
 * controls on narrow layouts and the marketing line. The window width chooses between a wide
 * scaffold and a narrower one; settings never uses the wide layout.
 */
@Composable
private fun BoxWithConstraintsScope.installLinkLayout(
    inSettings: Boolean,
    controller: InstallLinkController,
    scope: CoroutineScope,
    state: MutableState<InstallLinkState>,
    appName: String,
    onContinue: () -> Unit,
    big: Boolean,
    windowHeight: Float,
    bigHeroSize: Dp,
    icon: Painter,
) {
    // The wide two-column layout is only used outside settings on large windows.
    val wide = !inSettings && maxWidth >= 900.dp
    val form: @Composable () -> Unit = {
        InstallLinkFields(controller, scope, state, appName)
    }
    val continueAndLater: @Composable () -> Unit = {
        installLinkContinueButton(inSettings, controller, onContinue, state)
    }
    val marketingLine: @Composable () -> Unit = {
        installLinkMarketingText(appName)
    }
    OnboardingScaffold(
        true,
        if (wide) 960.dp else 760.dp,
        if (wide) 960.dp else 760.dp,
        { installLinkScaffoldContent(wide, continueAndLater, marketingLine) },
    ) {
        InstallLinkContent(
            inSettings, appName, big, wide, windowHeight.dp, if (big) bigHeroSize else 236.dp,
            form = form,
            continueAndLater = continueAndLater,
            icon = icon,
        )
    }
}

/** Clips to a rounded shape, fills it and draws its outline. */
private fun Modifier.body(fill: Color, stroke: Dp, ink: Color, corner: Dp): Modifier =
    clip(RoundedCornerShape(corner)).background(fill).border(stroke, ink, RoundedCornerShape(corner))

/** The app icon at a fraction of the art's side, with proportionally rounded corners. */
@Composable
private fun app(icon: Painter, side: Dp, of: Float) {
    Image(
        icon,
        contentDescription = null,
        modifier = Modifier.size(side * of).clip(RoundedCornerShape(side * of * 0.22f)),
        contentScale = ContentScale.Crop,
    )
}

/*
 * Builds the pieces of the install-link onboarding step: a continue button with a "maybe later"
 * link, a centred marketing line, and a column helper that places them. Both actions record a tap,
 * tell the controller, then call onContinue. The shared state only decides whether the button is
 * enabled.
 */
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

/*
 * Lays out the install-link onboarding step as a centered title followed by device art and the
 * caller's form, either side by side or stacked. The caller chooses the layout through wide, big,
 * height and artSize, and supplies the form and action slots as composables. inSettings swaps the
 * title copy and, in the stacked layout only, adds a headline and body text under the art.
 */
// Content of the install-link step inside the onboarding column.
// Members used here but declared elsewhere in the file:
//   @Composable fun installLinkTitle(title: String, appName: String): AnnotatedString
//   @Composable fun DevicesArt(icon: Painter, side: Dp)
@Composable
private fun ColumnScope.InstallLinkContent(
    inSettings: Boolean,
    appName: String,
    big: Boolean,
    wide: Boolean,
    height: Dp,
    artSize: Dp,
    form: @Composable () -> Unit,
    continueAndLater: @Composable () -> Unit,
    icon: Painter,
) {
    // The title copy comes from InstallLinkCopy and depends on inSettings; installLinkTitle
    // receives appName again alongside the chosen string.
    val titleText = installLinkTitle(
        if (inSettings) InstallLinkCopy.settingsTitle(appName) else InstallLinkCopy.title(appName),
        appName,
    )
    // big raises the font from 27 to 36 sp, and the line height rises with it from 33 to 44 sp.
    Text(
        titleText,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.textPrimary,
        fontSize = if (big) 36.sp else 27.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = if (big) 44.sp else 33.sp,
    )
    // In the wide layout the art side is 56% of height, clamped to 300–460 dp: a height of 700 dp
    // gives 392 dp, while 900 dp would give 504 dp and is capped at 460 dp.
    if (wide) {
        // Wide layout: art on the left, form and actions on the right.
        val wideArt = (height * 0.56f).coerceIn(300.dp, 460.dp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The art box and the form column both take weight 1f, so they share the width left
            // after the 48 dp gap equally; the fixed height keeps the art at its clamped size.
            Box(
                modifier = Modifier.weight(1f).height(wideArt),
                contentAlignment = Alignment.Center,
            ) {
                DevicesArt(icon, wideArt)
            }

            // spacedBy with CenterVertically keeps 14 dp between the form and the actions and
            // centers the pair vertically in the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                form()
                continueAndLater()
            }
        }
    } else {
        // The stacked layout uses artSize unclamped, for both the box height and the art side.
        Box(
            modifier = Modifier.fillMaxWidth().height(artSize),
            contentAlignment = Alignment.Center,
        ) {
            DevicesArt(icon, artSize)
        }
        // The wide branch never shows this extra text, even in settings.
        if (inSettings) {
            // Settings variant: a headline and body text under the art.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = InstallLinkCopy.settingsHeadline(appName),
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = InstallLinkCopy.settingsBody(appName),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
        }
        // Only form is emitted here; continueAndLater is never invoked in the stacked branch.
        form()
    }
}

/*
 * Supplies the Compose pieces for the install-link onboarding step: a title whose app name is
 * highlighted, a tinted "sent" pill, and per-device icon box fractions. installLinkTitle returns
 * an AnnotatedString for a caller to render, SentTag takes its label from InstallLinkCopy, and
 * Device.size maps each device to a width-height pair.
 */
/** Builds the title, styling the first occurrence of the trimmed app name in accent serif italic. */
@Composable
fun installLinkTitle(title: String, appName: String): AnnotatedString {
    // Trimmed so that padding spaces in the supplied name don't prevent a match.
    val name = appName.trim()
    return buildAnnotatedString {
        // indexOf is case-sensitive and finds only the first match; -1 leaves the whole title
        // unstyled.
        val start = title.indexOf(name)
        if (start < 0) {
            append(title)
        } else {
            append(title.substring(0, start))
            withStyle(
                SpanStyle(
                    color = Theme.accent,
                    fontWeight = FontWeight.Medium,
                    fontStyle = FontStyle.Italic,
                    fontFamily = Theme.displaySerif,
                ),
            ) { append(name) }
            // For "Install Foo today" with name "Foo", start is 8, so "Foo" is styled and the tail
            // begins at index 11 with " today".
            append(title.substring(start + name.length))
        }
    }
}

/** The small "sent" pill. Pure accent tint. */
@Composable
private fun SentTag() {
    // The outer end padding spaces the pill from its neighbours, while the padding after
    // background insets the text inside the tint.
    Box(
        Modifier
            .padding(end = 12.dp)
            .clip(RoundedCornerShape(50))
            .background(Theme.accent.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            InstallLinkCopy.sentTag(),
            color = Theme.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A device's icon bounding box (width, height) as fractions. */
private fun Device.size(): Pair<Float, Float> = when (this) {
    // With no else branch, every Device value needs its own case here.
    Device.TABLET -> 0.22f to 0.17f
    Device.LAPTOP -> 0.25f to 0.17f
    Device.PHONE -> 0.10f to 0.19f
    Device.DESKTOP -> 0.23f to 0.20f
    Device.WATCH -> 0.10f to 0.22f
}

/*
 * Draws an animated onboarding illustration: the app icon in the centre of a faint elliptical
 * orbit, with two dashes and five device drawings moving around it. A single infinite transition
 * produces a rotation angle in degrees. Both the Canvas orbit drawing and the device placement
 * read that angle, so dashes and devices advance together on every frame. OrbitPlacement returns
 * fractions of the art's side. These are scaled here and used as each device's centre. Each
 * device's box size comes from a per-device fraction table.
 */
// ---- The app icon with the five devices orbiting around it ----

@Composable
fun DevicesArt(icon: Painter, side: Dp) {
    val transition = rememberInfiniteTransition(label = "orbit")
    // The angle climbs linearly from 0 to 360 over 110 seconds, then restarts. For the dashes, 360
    // and 0 are the same point on the ring, so the restart shows no jump.
    val turn by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(110_000, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    val line = Theme.accent

    Box(Modifier.size(side)) {
        // The orbit path: a faint static ring plus two dashes that trace it.
        Canvas(Modifier.size(side)) {
            drawOrbit(turn, line, this)
        }

        val iconSide = side * .26f
        // A short directional shadow (light from the top), then the icon on top.
        Box(
            Modifier.align(Alignment.Center).offset(y = 6.dp).size(iconSide)
                .blur(12.dp, BlurredEdgeTreatment.Unbounded)
                .background(Color.Black.copy(alpha = 0.16f), RoundedCornerShape(iconSide * .22f)),
        )
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(iconSide).clip(RoundedCornerShape(iconSide * .22f)),
        )

        // The five devices, each drawn to the size of its line art, placed along the orbit.
        val order = listOf(Device.TABLET, Device.LAPTOP, Device.DESKTOP, Device.WATCH, Device.PHONE)
        order.forEachIndexed { i, device ->
            val (w, h) = device.size()
            val (fx, fy) = OrbitPlacement.center(i, turn)
            val cx = side * fx
            // Half the box is subtracted so the placement fraction marks the device's centre. For
            // example, with side 400dp a phone box is 104 by 184dp, so it starts 52dp left of cx.
            Box(Modifier.offset(x = cx - side * w / 2, y = side * fy - side * h / 2).size(side * w, side * h)) {
                DeviceDrawing(device, icon, side)
            }
        }
    }
}

private fun drawOrbit(turn: Float, line: Color, drawScope: DrawScope) {
    with(drawScope) {
        val side = size.minDimension
        val half = side / 2
        val thin = side * .0035f
        // The ellipse is slightly wider than tall. At a side of 400px, rx is 172 and ry is 160,
        // which leaves margins of 28px at the sides and 40px at top and bottom.
        val rx = side * .43f
        val ry = side * .40f
        // Static ring, faintly visible.
        drawOval(
            line.copy(alpha = .22f), topLeft = Offset(half - rx, half - ry), size = Size(rx * 2, ry * 2),
            style = Stroke(width = thin),
        )
        // Two dashes circling the path. An angle θ on the ring is (cos θ, sin θ) scaled by the radii.
        repeat(2) { i ->
            val start = turn + 180f * i
            val sweep = 54f
            val path = Path()
            var a = start
            // The dash is built from 4-degree steps. Since 54 is not a multiple of 4, the last
            // point lands at start plus 52, giving 14 points and a dash that spans 52 degrees.
            while (a <= start + sweep) {
                val rad = a * PI.toFloat() / 180f
                val p = Offset(half + cos(rad) * rx, half + sin(rad) * ry)
                // The loop starts with a equal to start, so the first point opens the path and
                // every later point extends it.
                if (a == start) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                a += 4f
            }
            drawPath(path, line.copy(alpha = .92f), style = Stroke(width = thin * 1.7f, cap = StrokeCap.Round))
        }
    }
}

/*
 * Draws a small outline picture of a chosen device for the install-link onboarding step, sizing
 * every part from one `side` length. `Device.size()` gives width and height as fractions of
 * `side`, and each branch builds that device from boxes. Colours come from `Theme`, and each
 * screen shows the app icon through `app`.
 */
/**
 * Draws an outline of the given device, scaled to [side], with the app icon centered on its screen.
 */
@Composable
private fun DeviceDrawing(device: Device, icon: Painter, side: Dp) {
    val ink = Theme.accent
    val fill = Theme.cardBackground
    // The frame line is 1.1% of `side` but never thinner than 1.5 dp. For example, side 100 dp
    // gives 1.1 dp, which is raised to 1.5 dp, while side 200 dp gives 2.2 dp.
    val bezel = (side.value * 0.011f).coerceAtLeast(1.5f).dp

    // Width and height are fractions that every branch multiplies by `side`.
    val (w, h) = device.size()
    when (device) {
        Device.TABLET -> Box(
            Modifier.size(side * w, side * h)
                .body(fill, bezel, ink, side * 0.018f),
            contentAlignment = Alignment.Center,
        ) { app(icon, side, 0.085f) }

        // The screen is 0.03 side narrower than the full-width base below it, so the base sticks
        // out on both sides.
        Device.LAPTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(side * (w - 0.03f), side * (h - 0.02f))
                    .body(fill, bezel, ink, side * 0.012f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.07f) }
            // `RoundedCornerShape(50)` is 50 percent corners, which rounds this thin base strip
            // into a pill.
            Box(
                Modifier.size(side * w, side * 0.014f)
                    .clip(RoundedCornerShape(50)).background(ink)
            )
        }

        Device.PHONE -> Box(
            Modifier.size(side * w, side * h)
                .body(fill, bezel, ink, side * 0.02f),
            contentAlignment = Alignment.Center,
        ) { app(icon, side, 0.065f) }

        // The screen is 0.05 side shorter than `h`, which leaves room for the stand's neck (0.025)
        // and foot (0.014) below it.
        Device.DESKTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(side * w, side * (h - 0.05f))
                    .body(fill, bezel, ink, side * 0.012f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.07f) }
            Box(Modifier.size(side * 0.03f, side * 0.025f).background(ink))
            Box(
                Modifier.size(side * 0.1f, side * 0.014f)
                    .clip(RoundedCornerShape(50)).background(ink)
            )
        }

        Device.WATCH -> Box(
            Modifier.size(side * w, side * h),
            contentAlignment = Alignment.Center,
        ) {
            // the band, behind the case
            Box(
                Modifier.size(side * 0.055f, side * h)
                    .clip(RoundedCornerShape(side * 0.012f))
                    .background(ink.copy(alpha = 0.3f))
            )
            // A `Box` draws later children on top, so the case covers the middle of the band. The
            // case is 0.125 side tall, so the band shows above and below it.
            Box(
                Modifier.size(side * w, side * 0.125f)
                    .body(fill, bezel, ink, side * 0.03f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.06f) }
        }
    }
}

/*
 * Lists five device kinds, with ordinals following declaration order.
 */
private enum class Device {
    TABLET, LAPTOP, PHONE, DESKTOP, WATCH
}

/*
 * Holds two tiny slots for the install-link step: the sent tag and placeholder text.
 */
@Composable
private fun InstallPlaceholderText() {
    // The placeholder wording comes from InstallLinkCopy, shown in secondary colour.
    Text(InstallLinkCopy.placeholder(), color = Theme.textSecondary)
}
