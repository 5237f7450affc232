/*
 * Shows the first-day tour's coachmark card and draws nothing while the step is OFF. Two effects
 * keyed on the current step call the model's advance and request focus on one FocusRequester,
 * which the card also receives. The content is composed under a density with a capped font scale,
 * while the original density is kept for converting pixel sizes to dp. The ViewTab step puts the
 * card in a focusable popup, and every other step draws it inline.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * First-day tour overlay: advances the tour and requests focus whenever the step changes,
 * and shows its content with the font scale capped at 1.3.
 */
@Composable
fun FirstDayTourOverlay(tour: TourModel) {
    val step = tour.step
    // This return comes before any remember or effect, so focus state and effects exist only while
    // the tour is on.
    if (step == TourStep.OFF) return

    LaunchedEffect(step) { tour.advance() }

    // remember keeps one FocusRequester across recompositions, so the effect and the card focus
    // the same target.
    val focus = remember { FocusRequester() }
    LaunchedEffect(step) { focus.requestFocus() }

    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val origin by remember { mutableStateOf(Offset.Zero) }
    val size by remember { mutableStateOf(Size.Zero) }

    val baseDensity = LocalDensity.current
    // Only the font scale is capped and the pixel density is kept: a font scale of 1.5 becomes
    // 1.3, while 1.0 stays 1.0.
    val capped = Density(baseDensity.density, min(baseDensity.fontScale, 1.3f))
    CompositionLocalProvider(LocalDensity provides capped) {
        TourCoachmarkOverlay(
            tour = tour,
            focus = focus,
            baseDensity = baseDensity,
            origin = origin,
            size = size,
            maxCardHeight = DESKTOP_TOUR_MAX_CARD_HEIGHT,
        ) {
            val anchored = tour.step !== TourStep.OFF && step == TourStep.ViewTab
            if (anchored) {
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(0, origin.y.roundToInt()),
                    properties = PopupProperties(focusable = true),
                ) {
                    TourCoachmarkCard(
                        tour = tour,
                        focus = focus,
                        rtl = rtl,
                        calloutWidth = with(baseDensity) { size.width.toDp() },
                        tailDirection = if (rtl) -1 else 1,
                        tailVerticalCenter = true,
                        maxCardHeight = DESKTOP_TOUR_MAX_CARD_HEIGHT,
                    )
                }
            } else {
                // The inline card gets no callout width or tail direction, and its tail is not
                // vertically centred.
                TourCoachmarkCard(
                    tour = tour,
                    focus = focus,
                    rtl = rtl,
                    tailVerticalCenter = false,
                    maxCardHeight = DESKTOP_TOUR_MAX_CARD_HEIGHT,
                )
            }
        }
    }
}
