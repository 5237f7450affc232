/*
 * Lets composables mark themselves as walkthrough targets: when a tour is provided, a layout
 * callback passes each element's coordinates and spot to onPositioned.
 */
package com.ixdetix.desktop.today

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.format.i18n.t
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The tour. When a view is inside the walkthrough it provides the live [TourModel]
 * through [LocalTour]; elsewhere it is null, so [tourSpot] does nothing and a
 * stray hotspot is never invented.
 */
val LocalTour = compositionLocalOf<TourModel?> { null }

private val Glow = Color(0xFFF2B33D)      // halo
private val Tint = Color.Black.copy(alpha = 0.22f)      // dark scrim

/**
 * Marks this element as a tour target: it reports its layout position into the
 * tour. Inert outside a tour.
 */
@Composable
fun Modifier.tourSpot(spot: TourSpot): Modifier {
    // With no tour in scope the modifier chain comes back unchanged, so no layout callback is
    // attached.
    val tour = LocalTour.current ?: return this
    // The callback is kept across recompositions until the tour or the spot changes.
    val onPlaced = remember(tour, spot) { { it: LayoutCoordinates -> recordSpotFrame(tour, spot, it) } }
    // Compose runs the callback after layout and again whenever the element's global position may
    // have changed.
    return this.onGloballyPositioned(onPlaced)
}

/*
 * Draws the first-day guided tour as a full-screen overlay that, for the current step of a
 * TourModel, rings or outlines the relevant spots, shows speech bubbles pointing at them and lets
 * clicks reach only those spots. FirstDayTourOverlay reads the step along with the overlay's
 * measured origin and size. It asks spotFrame for each spot's rectangle and passes those
 * rectangles to Blocker, the ring and hint painters, and Bubble. Bubble picks a position from the
 * anchor rectangle and side, and bubbleTail draws its tail toward the anchor.
 * Key presses go to tourEscapeHandler while the overlay holds focus.
 */
/** One bubble and its ring at a time, following the tour steps. */
@Composable
fun FirstDayTourOverlay(tour: TourModel) {
    // Collected as state so that any step change recomposes the whole overlay.
    val step = tour.step
    val focus = remember { FocusRequester() }
    // Screen-root origin, measured when anything moves so the spotlight
    // can be aligned with the cards.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val size = remember { mutableStateOf(Size.Zero) }
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Keyed on the step too, so focus comes back to the overlay at each step (a tour started
    // after this first composed, or a tap on a spot, would leave Esc unheard). runCatching absorbs
    // the IllegalStateException that requestFocus throws when the requester is not attached, as
    // happens when the step is OFF and the Box below is not composed.
    LaunchedEffect(tour, step) { runCatching { focus.requestFocus() } }

    // Steps that move on their own clock (ANSWERED, TIMER, MENU) wait here, then advance.
    LaunchedEffect(step) { tour.advance() }
    // The return comes after the effects, so they stay in composition across steps. With no tour
    // nothing is drawn and no clicks are blocked.
    if (step == TourStep.OFF) return

    // The preview key handler sits outside the focus target, so it sees key events first while the
    // overlay has focus. onGloballyPositioned writes the origin and size state that tourFrame and
    // tourSize read.
    Box(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { tourEscapeHandler(tour)(it) }
            .focusRequester(focus)
            .focusTarget()
            .onGloballyPositioned { onTourOverlayPositioned(origin, size, it) }
    ) {
        // Any frame may be null. Every use goes through ?.let or listOfNotNull, so a missing spot
        // gets no ring, no bubble and no pass-through hole.
        val nav = spotFrame(tour, TourSpot.NAV, origin.value)
        val card = spotFrame(tour, TourSpot.CARD, origin.value)
        val craving = spotFrame(tour, TourSpot.CRAVING, origin.value)
        val checkIn = spotFrame(tour, TourSpot.CHECK_IN, origin.value)
        // The corner radii are converted to pixels once and shared by the spotlight, the rings and
        // the dashed outlines, so their corners match the cards.
        val cardRadius = px(density, Theme.cardCornerRadius.value)
        val controlRadius = px(density, Theme.controlCornerRadius.value)

        // The spotlight is painted only while the tour reports being on Today. The blocker, rings
        // and bubbles below are drawn regardless.
        if (tour.isOnToday()) {
            Canvas(Modifier.fillMaxSize()) { drawTourDim(step, craving, controlRadius, card, cardRadius) }
        }

        // Only the highlighted spots let clicks through.
        Blocker(
            size.value,
            when (step) {
                TourStep.CHECK_IN, TourStep.PRACTICE, TourStep.ANSWERED -> listOfNotNull(checkIn)
                // In CRAVING both the check-in and craving spots stay clickable. In MENU only the
                // navigation menu does.
                TourStep.CRAVING -> listOfNotNull(checkIn, craving)
                TourStep.MENU -> listOfNotNull(nav)
                else -> emptyList()
            }
        ) {
            // The action given to Blocker ends the tour only in the MENU step and does nothing in
            // every other step.
            if (step == TourStep.MENU) tour.close()
        }

        when (step) {
            // The active bubble sits below the check-in spot. A faint preview bubble sits above
            // the craving spot, which gets a dashed outline instead of a ring.
            TourStep.CHECK_IN -> {
                CardRing(card, cardRadius)
                checkIn?.let {
                    TapHint(it, true)
                    Bubble(t("Tap to see your evening check-in."), Side.BELOW, it, size.value)
                }
                craving?.let {
                    Dashed(it, controlRadius)
                    Bubble(t("Next: help when a craving hits"), Side.ABOVE, it, size.value, faint = true)
                }
            }
            TourStep.PRACTICE, TourStep.ANSWERED -> {
                CardRing(card, cardRadius)
                // The dashed outline is skipped when the craving spot's top lies within 60dp of
                // the overlay top. At density 2, its top must exceed 120px.
                craving?.takeIf { it.top > px(density, 60f) }?.let { Dashed(it, controlRadius) }
            }
            TourStep.CRAVING -> {
                craving?.let {
                    Canvas(Modifier.fillMaxSize()) { drawControlHighlight(it, controlRadius, density) }
                    TapHint(it, false)
                    // The non-breaking space keeps "3" and "minute" on one line. The replace
                    // changes the text only when the returned string contains exactly "3 minute".
                    Bubble(
                        t("Craving? Tap for a 3 minute breathing break.").replace("3 minute", "3\u00a0minute"),
                        Side.ABOVE,
                        it,
                        size.value
                    )
                }
            }
            TourStep.MENU -> {
                nav?.let {
                    // The ring is the navigation frame inset by 4dp on every side. At density 1, a
                    // frame spanning 0..280 by 0..900 becomes 4..276 by 4..896. The bubble anchors
                    // to this same inset rectangle.
                    val ring = Rect(
                        it.left + px(density, 4f),
                        it.top + px(density, 4f),
                        it.right - px(density, 4f),
                        it.bottom - px(density, 4f)
                    )
                    Canvas(Modifier.fillMaxSize()) { drawRingGlow(ring, density) }
                    // Only this bubble gets onClose, so only it shows the close icon and is placed
                    // using the taller 96dp height.
                    Bubble(
                        t("Use the navigation menu to get around The Long View"),
                        Side.TRAILING,
                        ring,
                        size.value,
                        onClose = { tour.close() }
                    )
                }
            }
            else -> {}
        }

        // The title bar is hidden in the MENU step.
        if (step != TourStep.MENU) {
            // Edge of the navigation menu, measured from the start side.
            val side = nav?.let { if (rtl) size.value.width - it.left else it.right } ?: 0f
            // Move the title bar past the menu when a centred one would overlap it.
            val start = if ((size.value.width - px(density, 540f)) / 2 < side) side else 0f
            // Worked case at density 1: the width is 1200px and the menu's right edge is at 340px.
            // A centred 540px bar would start at 330, which is less than 340, so start becomes
            // 340. Start padding follows layout direction, so in RTL the same value pads from the
            // right, matching side. With no menu, side is 0 and start stays 0.
            Box(
                Modifier.fillMaxWidth().padding(start = with(density) { start.toDp() }),
                contentAlignment = Alignment.TopCenter
            ) {
                // The flag is true exactly when the bar has been pushed past the menu. The action
                // closes the tour.
                TitleBar(Modifier, start > 0f) { tour.close() }
            }
        }
    }
}



/*
 * Renders the practice check-in card of the first-day tour, driven entirely by the shared
 * TourModel. Its step decides whether the card shows only a button, the question with two Choice
 * answers, or the question plus a confirmation. Pressing the collapsed button calls
 * tour.openPractice. Every later state is read from tour.step and tour.smoked on recomposition.
 */
/* Practice evening check-in of the first-day tour: the button opens it, and
 * once answered it confirms the check-in and points at the real reminder time. */
@Composable
fun PracticeCheckIn(tour: TourModel, reminderTime: String, modifier: Modifier = Modifier) {
    // Open covers both PRACTICE and ANSWERED, so the card stays expanded after an answer; any
    // other step shows only the button.
    val open = tour.step == TourStep.PRACTICE || tour.step == TourStep.ANSWERED
    Column(
        modifier.fillMaxWidth().tourSpot(TourSpot.CHECK_IN),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The click lambda is remembered per open and tour, so it is rebuilt when the state flips.
        // Once open, clicking does nothing, so the expanded button works as a header rather than a
        // toggle.
        PrimaryButton(
            text = if (open) "▾ " + t("Your evening check-in") else t("Try your check-in"),
            onClick = remember(open, tour) { { if (!open) tour.openPractice() } },
            tag = "first_day_practice",
        )
        // Returning early from the Column lambda leaves the button as the only child while
        // collapsed.
        if (!open) return@Column
        Text(
            t("Practice. Nothing is saved").uppercase(),
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Glow.copy(alpha = 0.3f))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            color = Theme.warm, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = labelTracking(1f),
            textAlign = TextAlign.Center,
        )
        Text(
            t("How did today go?"),
            color = Theme.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both choices get weight 1f, so they split the row width evenly; the Boolean passed
            // is true only for the smoked answer.
            Choice(tour, t("Smoke-free"), false, Modifier.weight(1f))
            Choice(tour, t("I smoked"), true, Modifier.weight(1f))
        }
        // The confirmation appears only in ANSWERED, beneath the still-visible choices.
        if (tour.step == TourStep.ANSWERED) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, Modifier.size(18.dp), Theme.textPrimary)
                    Text(t("That’s a check-in"), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // reminderTime is inserted into the %1$s slot exactly as given, with no parsing or
                // formatting here.
                Text(
                    t("This was practice. Your real one is at %1\$s.", reminderTime),
                    color = Theme.textSecondary, fontSize = 14.sp,
                    textAlign = TextAlign.Center, lineHeight = 19.sp,
                )
                // The reassurance line is added only when tour.smoked is true.
                if (tour.smoked) {
                    Text(t("No judgment, ever."), color = Theme.textSecondary, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp)
                }
            }
        }
    }
}



/*
 * Draws one tappable answer option for the tour's first-day question, filled when it is the chosen
 * answer and outlined otherwise. It decides this from the tour's step and stored answer, and
 * tapping passes its fixed smoked value to tour.answer.
 */
/** A single answer choice - filled with the accent once picked, outlined before. */
@Composable
private fun Choice(
    tour: TourModel,
    title: String,
    smoked: Boolean,
    modifier: Modifier,
) {
    // Until the step is ANSWERED, neither option shows as picked, even if tour.smoked already
    // matches. Example: at ANSWERED with tour.smoked true, only the choice passed smoked = true is
    // filled.
    val picked = tour.step == TourStep.ANSWERED && tour.smoked == smoked
    // Clip comes before background so the fill follows the control shape. The border is drawn in
    // both states. Clickable sits before padding, so the padded area is also tappable.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(Theme.controlShape)
            .background(if (picked) Theme.accent else Color.Transparent)
            .border(BorderStroke(1.5.dp, Theme.accent), Theme.controlShape)
            .clickable(role = Role.Button) { tour.answer(smoked) }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour switches with picked so it stays readable on the accent fill as well as
        // on the transparent background.
        Text(
            title,
            color = if (picked) Theme.onAccent else Theme.accentInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}


/*
 * Builds a tap-blocking overlay that leaves given rectangles open, plus a glowing outline for a
 * rectangle. Blocker cuts the area along every hole edge and puts a tap-catching box on each cell
 * outside the holes, so taps inside holes reach the content beneath. glowRing stacks faint rings
 * outward, then a solid outline.
 */

@Composable
private fun Blocker(size: Size, holes: List<Rect>, onTap: () -> Unit) {
    // A zero size places no boxes, so nothing is blocked until a real size arrives.
    if (size == Size.Zero) return
    // Split the overlay into a grid of rectangles that exclude the hole cells
    val density = LocalDensity.current
    // Clamping and distinct drop off-screen and repeated edges, so no zero-width cells form; width
    // 100 with one hole 20..40 gives xs 0, 20, 40, 100, three columns.
    val xs = (listOf(0f, size.width) + holes.flatMap { listOf(it.left, it.right) })
        .map { it.coerceIn(0f, size.width) }.distinct().sorted()
    val ys = (listOf(0f, size.height) + holes.flatMap { listOf(it.top, it.bottom) })
        .map { it.coerceIn(0f, size.height) }.distinct().sorted()
    for ((top, bottom) in ys.zipWithNext()) for ((left, right) in xs.zipWithNext()) {
        val center = Offset((left + right) / 2f, (top + bottom) / 2f)
        // Every hole edge is a grid line, so each cell lies wholly inside or outside a hole and
        // its center decides.
        if (holes.any { it.contains(center) }) continue
        Box(
            Modifier
                .absoluteOffset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .size(
                    with(density) { (right - left).toDp() },
                    with(density) { (bottom - top).toDp() }
                )
                .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
        )
    }
}

// a soft multi-layer glow ring drawn around a rect
private fun DrawScope.glowRing(rect: Rect, radius: Float) {
    var i = 10
    while (i >= 1) {
        // i=10 gives 11dp, i=1 gives 2.9dp; 0.9dp steps under 2dp strokes overlap, so alpha builds
        // up toward the rect.
        val grow = 2.dp.toPx() + i * 0.9.dp.toPx()
        val glow = rect.inflate(grow)
        drawRoundRect(
            Glow.copy(alpha = 0.045f), glow.topLeft, glow.size,
            CornerRadius(radius + grow), style = Stroke(2.dp.toPx())
        )
        i--
    }
    // The corner radius grows by the same 2dp as the rect, keeping corners concentric with the
    // rings.
    val line = rect.inflate(2.dp.toPx())
    drawRoundRect(
        Glow, line.topLeft, line.size, CornerRadius(radius + 2.dp.toPx()),
        style = Stroke(4.dp.toPx())
    )
}


/*
 * Draws decorative overlays for the first-day card, each a full-size Canvas that hands its rect,
 * radius and theme accent to a matching draw helper; only TapHint animates.
 */
// Decorative composables that draw rings and a pulsing tap hint on the first-day card.
// Draw helpers declared elsewhere in this file:
//   private fun cardRingDraw(card: Rect, radius: Float, drawScope: DrawScope)
//   private fun dashedDraw(rect: Rect, accent: Long, radius: Float, drawScope: DrawScope)
//   private fun tapHintDraw(halo: Boolean, rect: Rect, accent: Long, pressed: State<Float>, drawScope: DrawScope)

/** Ring around [card]; draws nothing while the card has no rect yet. */
@Composable
private fun CardRing(
    card: Rect?,
    radius: Float,
) {
    // Returning before Canvas emits nothing at all, not an empty canvas, until the card's rect is
    // known.
    if (card == null) return
    Canvas(Modifier.fillMaxSize()) {
        cardRingGlow(card, radius)
    }
}

/**
 * Dashed outline around rect in the theme accent; unlike CardRing it always needs a rect.
 */
@Composable
private fun Dashed(
    rect: Rect,
    radius: Float,
) {
    // Read in the composable body and captured by the draw lambda as a Long.
    val accent = Theme.accent
    Canvas(Modifier.fillMaxSize()) {
        dashedRing(rect, accent, radius)
    }
}

/**
 * Tap hint over [rect], driven by a press value that swings 0..1 and back every 750 ms.
 */
@Composable
private fun TapHint(
    rect: Rect,
    halo: Boolean,
) {
    // With tween(750) and RepeatMode.Reverse, one full 0 to 1 to 0 cycle takes 1500 ms; the State
    // itself, not its current float, is passed to tapHintDraw.
    val pressed =
        rememberInfiniteTransition("tap").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(750), RepeatMode.Reverse),
            label = "press",
        )
    val accent = Theme.accent
    Canvas(Modifier.fillMaxSize()) {
        tapHintRing(halo, rect, accent, pressed)
    }
}


/*
 * Shows a callout bubble beside a target rectangle, sized and placed from the chosen side, the
 * layout direction and the screen size. A full-screen Canvas layer draws through bubbleDraw, while
 * a padded Row holding the text and an optional close button is laid out through bubbleMeasure at
 * the same x, y and width. Both layers share the remembered heightState and stay transparent while
 * bubbleHeight reports zero.
 */
@Composable
private fun Bubble(
    text: String,
    side: Side,
    rect: Rect,
    screen: Size,
    faint: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Horizontal space available for the bubble on its side of the target.
    val room = if (side == Side.TRAILING) {
        (if (rtl) rect.left else screen.width - rect.right) - px(density, 40)
    } else {
        // Above or below, the bubble may span the screen width less a fixed margin.
        screen.width - px(density, 48)
    }
    // Caps the width and clamps it at zero, so a target hugging the screen edge cannot give a
    // negative width; if screen width is 1000, rect.right is 700 and px(density, 40) gives
    // 40, room is 260 and width is 260.
    val width = min(room, px(density, if (faint) 300 else 320)).coerceAtLeast(0f)
    // The centred case clamps x into the margins, e.g. centre 50 and width 300 give -100, raised
    // to the lower bound; the max keeps the upper bound from falling below the lower, which
    // coerceIn would reject.
    val x = if (side == Side.TRAILING) {
        if (rtl) rect.left - px(density, 16) - width else rect.right + px(density, 16)
    } else {
        (rect.center.x - width / 2).coerceIn(
            px(density, 16),
            max(px(density, 16), screen.width - width - px(density, 16)),
        )
    }
    val surface = Theme.cardBackground
    // Alpha is zero unless faint, so the second background tints only faint bubbles.
    val shade = Theme.textPrimary.copy(alpha = if (faint) 0.08f else 0f)
    // Remembered across recompositions, so a change to the stored height recomposes the code that
    // reads it.
    val heightState = remember { mutableStateOf(0) }
    val y = when (side) {
        Side.BELOW -> rect.bottom + px(density, 14)
        // Until a height is measured, this places the bubble's bottom at the gap above the target,
        // which is why both layers start hidden.
        Side.ABOVE -> rect.top - px(density, 14) - heightState.value
        Side.TRAILING -> rect.top + px(density, 16)
    }

    // Both layers stay invisible until the bubble's height has been measured.
    Canvas(Modifier.fillMaxSize().alpha(if (heightState.value == 0) 0f else 1f)) {
        bubbleTail(surface, shade, density, side, rect, y, rtl, x, width, heightState)
    }
    // Modifier order matters: the shadow clips the backgrounds to the rounded shape, and the
    // padding sits inside them.
    Row(
        modifier = Modifier
            .layout { measurable, constraints ->
                bubbleMeasure(width, heightState, x, y, measurable, constraints)
            }
            .alpha(if (heightState.value == 0) 0f else 1f)
            .shadow(6.dp, RoundedCornerShape(18.dp))
            .background(surface)
            .background(shade)
            .padding(
                start = 16.dp,
                top = if (faint) 8.dp else 12.dp,
                end = if (onClose != null) 4.dp else 16.dp,
                bottom = if (faint) 8.dp else 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text whatever width the close button leaves.
        Text(
            text = text,
            fontSize = if (faint) 14.sp else 16.sp,
            color = if (faint) Theme.textSecondary else Theme.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
            style = LocalTextStyle.current.copy(lineBreak = LineBreak.Heading),
        )
        if (onClose != null) {
            CloseButton(onClose)
        }
    }
}


/*
 * Draws a small round close button: an outer clickable box gives the touch area and its
 * accessibility label, and centres a tinted circle holding the close icon.
 */
/**
 * The caller's modifier comes first in the chain, so any padding or placement it adds wraps the
 * fixed 44dp target rather than shrinking it.
 */
@Composable
private fun CloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // 44dp touch target around a smaller 22dp circular badge.
    Box(
        modifier
            .size(44.dp)
            .clickable(role = Role.Button, onClick = onClose)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center
    ) {
        // Clipping before the background keeps the tint inside the circle; the tint is the
        // secondary text colour at 22% opacity.
        Box(
            Modifier.size(22.dp).clip(CircleShape).background(Theme.textSecondary.copy(alpha = 0.22f)),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the outer box already announces "Close", so screen
            // readers would otherwise read it twice.
            Icon(
                Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = Theme.textSecondary
            )
        }
    }
}


/*
 * Draws the heading bar of a first-day tips card and supplies geometry helpers for a guided tour
 * overlay. The bar is a rounded, shadowed strip at most 540 dp wide, with a centered title of up
 * to two lines and a close button at its right edge. Tour positions flow one way: recordSpotFrame
 * writes each spot's bounds into the shared TourModel.frames map, and spotFrame later reads them
 * back, so a spot has no frame until it has been recorded.
 */
@Composable
private fun TitleBar(modifier: Modifier, flush: Boolean, onClose: () -> Unit) {
    // Modifier order matters: the 16 dp gutter comes before the width cap, so it stays outside the
    // card, and the shadow precedes the background so both use the rounded shape; flush drops the
    // top gap to zero.
    Box(modifier.padding(top = if (flush) 0.dp else 4.dp)
        .padding(horizontal = 16.dp)
        .widthIn(max = 540.dp)
        .fillMaxWidth()
        .shadow(6.dp, RoundedCornerShape(18.dp))
        .background(Theme.cardBackground)
        .heightIn(min = 56.dp).padding(horizontal = 4.dp)) {
        // The 44 dp end padding keeps the centered text clear of the close button sitting at the
        // right edge.
        Text(
            t("2 quick tips to get you started"),
            modifier = Modifier.align(Alignment.Center).padding(start = 12.dp, end = 44.dp, top = 8.dp, bottom = 8.dp),
            color = Theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center, maxLines = 2,
        )
        CloseButton(onClose, Modifier.align(Alignment.CenterEnd))
    }
}

// ── The guided tour ────────────

private fun px(density: Density, v: Float) = with(density) { v.dp.toPx() }

/**
 * Converts a dp count to pixels at the given density, as the Float overload does; at density 2, 6
 * gives 12 px.
 */
private fun px(density: Density, v: Int) = with(density) { v.dp.toPx() }

// Frame of a tour spot, moved into the overlay's own coordinates.
private fun spotFrame(tour: TourModel, spot: TourSpot, origin: Offset): Rect? {
    // A spot that has not been recorded has no entry, so the caller gets null and can skip it.
    val abs = tour.frames[spot] ?: return null
    // For example, a spot at root (100, 200) with the overlay origin at (40, 50) becomes (60,
    // 150).
    return abs.translate(Offset(-origin.x, -origin.y))
}

// Stores the spot's bounds in root coordinates once it has been laid out.
private fun recordSpotFrame(tour: TourModel, spot: TourSpot, coordinates: LayoutCoordinates) {
    // Each later layout overwrites the entry, so the stored frame follows the spot when it moves.
    tour.frames[spot] = Rect(coordinates.positionInRoot(), coordinates.size.toSize())
}


/*
 * Draws and lays out a first-day card that points at a target control: outlines around the target
 * rectangle, a tap hint, and a speech bubble with a tail. The rings inflate the target rectangle
 * outward and grow their corner radius by the same amount, so each outline keeps an even gap. The
 * tap hint scales its halo and finger dot with the pressed value. Bubble measurement fixes the
 * bubble's width and writes its measured height into a shared MutableState. The tail drawing reads
 * that height to find the bubble's bottom edge or vertical middle, so measuring must run before
 * the tail uses it.
 */
/**
 * Both coordinates are truncated toward zero, so a left of 12.7 becomes 12.
 */
private fun blockerOffset(left: Float, top: Float, density: Density): IntOffset =
    IntOffset(left.toInt(), top.toInt())

/** Glow ring around a highlighted card. */
private fun DrawScope.cardRingGlow(card: Rect, radius: Float) =
    glowRing(card, radius)

/** Accent dashes just outside a target. */
private fun DrawScope.dashedRing(target: Rect, accent: Color, radius: Float) {
    // Adds 5dp on every side. The corner radius below grows by the same 5dp, so the dashes follow
    // the target's corners at an even distance.
    val r = target.inflate(5.dp.toPx())
    drawRoundRect(
        color = accent,
        topLeft = r.topLeft,
        size = r.size,
        cornerRadius = CornerRadius(radius + 5.dp.toPx(), radius + 5.dp.toPx()),
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
        )
    )
}

/**
 * "Tap here" hint around a control: an optional accent halo and a
 * press-synced finger dot.
 */
private fun DrawScope.tapHintRing(useHalo: Boolean, target: Rect, accent: Color, pressed: State<Float>) {
    val cr = Theme.controlCornerRadius
    if (useHalo) {
        val r = target.inflate(4.dp.toPx())
        // When pressed is 0, the halo has alpha 0.35 and a 6dp stroke. When pressed is 1, it has
        // alpha 0.10 and a 12dp stroke.
        drawRoundRect(
            color = accent.copy(alpha = 0.35f - 0.25f * pressed.value),
            topLeft = r.topLeft,
            size = r.size,
            cornerRadius = CornerRadius((cr + 5.dp).toPx(), (cr + 5.dp).toPx()),
            style = Stroke(width = (6f + 6f * pressed.value).dp.toPx())
        )
    }
    // A light finger dot near the control's bottom-right, smaller as
    // it presses in.
    val dot = 20.dp.toPx() * (1.1f - 0.35f * pressed.value)
    // The dot radius runs from 22dp when pressed is 0 down to 15dp when pressed is 1. Its center
    // sits 56dp left of the right edge and 12dp above the bottom.
    val c = Offset(target.right - 56.dp.toPx(), target.bottom - 12.dp.toPx())
    drawCircle(Color.White.copy(alpha = 0.5f), dot, c)
    // The same radius as the white fill, so this draws a dark outline around the dot.
    drawCircle(Color.Black.copy(alpha = 0.6f), dot, c, style = Stroke(width = 1.5.dp.toPx()))
}

/** The small tail nub tying the bubble to the spotlight. */
private fun DrawScope.bubbleTail(
    bodyColor: Color,
    edgeColor: Color,
    density: Density,
    side: Side,
    rect: Rect,
    y: Float,
    rtl: Boolean,
    x: Float,
    width: Float,
    bubbleHeight: MutableState<Int>,
) {
    // The tail is a triangle 16dp wide whose tip reaches 8dp out from the bubble edge.
    val r = with(density) { 8.dp.toPx() }
    val path = Path().apply {
        when (side) {
            // Bubble below the target: tip on its top edge, pointing up.
            Side.BELOW -> { moveTo(rect.center.x - r, y); lineTo(rect.center.x + r, y); lineTo(rect.center.x, y - r) }
            // Bubble above the target: tip on its bottom edge, pointing down.
            Side.ABOVE -> {
                // y is the bubble's top, so adding the last measured height gives its bottom edge.
                val b = y + bubbleHeight.value
                moveTo(rect.center.x - r, b); lineTo(rect.center.x + r, b); lineTo(rect.center.x, b + r)
            }
            Side.TRAILING -> {
                // Height is an Int, so halving it drops any odd pixel.
                val by = y + bubbleHeight.value / 2
                // In RTL the tail sits on the bubble's right edge and points right. For example,
                // with x 100 and width 200 the base is at 300 and the tip at 308.
                val bx = if (rtl) x + width else x
                moveTo(bx, by - r); lineTo(bx, by + r); lineTo(if (rtl) bx + r else bx - r, by)
            }
        }
        close()
    }
    drawPath(path, bodyColor)
    drawPath(path, edgeColor)
}

private fun bubblePlace(p: Placeable, x: Float, y: Float, scope: Placeable.PlacementScope) =
    with(scope) { p.place(IntOffset(x.toInt(), y.toInt())) }

private fun MeasureScope.bubbleMeasure(
    bubbleWidth: Float,
    bubbleHeight: MutableState<Int>,
    x: Float,
    y: Float,
    m: Measurable,
    cx: Constraints,
): MeasureResult {
    // The width is pinned exactly to bubbleWidth, truncated. minHeight 0 lets the content choose
    // any height up to cx.maxHeight.
    val p = m.measure(
        cx.copy(
            minWidth = bubbleWidth.toInt(), maxWidth = bubbleWidth.toInt(),
            minHeight = 0
        )
    )
    // Storing the height here is what lets the tail for the above and trailing sides find the
    // bubble's bottom or middle.
    bubbleHeight.value = p.height
    // Fill the whole available area and put the bubble at (x, y).
    return layout(cx.maxWidth, cx.maxHeight) { bubblePlace(p, x, y, this) }
}

private fun SemanticsPropertyReceiver.closeButtonSemantics() {
    // Gives the close button its spoken label, the text passed through t.
    contentDescription = t("Close")
}


/*
 * Builds a key handler that closes the tour on Escape. Any other key returns false, so that key is
 * left unconsumed for other handlers.
 */
private fun tourEscapeHandler(tour: TourModel): (KeyEvent) -> Boolean = { ev ->
    if (ev.key == Key.Escape) {
        tour.close()
        true
    } else {
        false
    }
}


/*
 * Supports the guided tour overlay drawing. Records where the overlay sits and how big it is. Dims
 * the canvas, leaving rounded holes around the craving control and the card. Outlines or glows
 * around a highlighted target.
 */

/** Records the overlay's position in the root and its measured size. */
private fun onTourOverlayPositioned(
    originDelegate: MutableState<Offset>,
    sizeDelegate: MutableState<Size>,
    coordinates: LayoutCoordinates,
) {
    originDelegate.value = coordinates.positionInRoot()
    sizeDelegate.value = Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat())
}

/** Dims the whole canvas except the two highlighted rects. */
private fun DrawScope.drawTourDim(
    step: TourStep,
    craving: Rect?,
    controlRadius: Float,
    card: Rect?,
    cardRadius: Float,
) {
    // Pairs each target rect with its corner radius: on the CRAVING step craving is lit and card
    // is next, otherwise they swap; both become holes either way.
    val lit = if (step == TourStep.CRAVING) craving to controlRadius else card to cardRadius
    val next = if (step == TourStep.CRAVING) card to cardRadius else craving to controlRadius
    val path = Path().apply {
        // Even-odd fill: each rounded rect added inside the full rect becomes a hole.
        fillType = PathFillType.EvenOdd
        // The full-canvas rect goes in first so every later rounded rect cuts through it.
        addRect(Rect(Offset.Zero, size))
        // A null rect is skipped, so an unmeasured target leaves no hole.
        listOf(lit, next).forEach { (r, radius) ->
            if (r != null) addRoundRect(RoundRect(r, cornerRadius = CornerRadius(radius)))
        }
    }
    drawPath(path, Tint)
    // On CHECK_IN the craving hole gets a faint 0.08-alpha shade, while the card hole stays clear.
    if (step == TourStep.CHECK_IN && craving != null) {
        drawRoundRect(
            Color.Black.copy(alpha = 0.08f),
            topLeft = craving.topLeft,
            size = craving.size,
            cornerRadius = CornerRadius(controlRadius),
        )
    }
}

/** Glow plus a white outline around the highlighted control. */
private fun DrawScope.drawControlHighlight(target: Rect, controlRadius: Float, density: Density) {
    // The glow is drawn before the white stroke, so the outline sits on top of it.
    glowRing(target, controlRadius)
    drawRoundRect(
        Color.White, topLeft = target.topLeft, size = target.size,
        cornerRadius = CornerRadius(controlRadius), style = Stroke(px(density, 2.5f)),
    )
}

private fun DrawScope.drawRingGlow(ring: Rect, density: Density) {
    glowRing(ring, px(density, 26f))
}


/*
 * Private enum of three placements, above, below and trailing, usable only within this file.
 */
private enum class Side { ABOVE, BELOW, TRAILING }
