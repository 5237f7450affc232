/*
 * Scrolls the Today column to suit the current tour step after a short pause. Leaving the tour
 * scrolls back to the top, but only if an earlier step had scrolled, which toured records.
 * Otherwise the layout picks the target: two columns go to the top, short windows pin a spot a
 * fixed number of dp below the container top, and taller windows place it at a fraction of the
 * spare viewport.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scrollForTourStep(
    tour: TourModel?,
    todayScroll: ScrollState,
    viewport: Float,
    density: Float,
    isTwoColumns: Boolean,
    toured: MutableState<Boolean>,
    containerTop: MutableState<Float>,
) {
    // A missing tour or a missing step returns without touching the scroll or toured.
    val model = tour ?: return
    val step = model.step ?: return
    if (step == TourStep.OFF) {
        // Resets toured so that repeated OFF passes do not animate again.
        if (toured.value) { toured.value = false; todayScroll.animateScrollTo(0) }
        return
    }
    toured.value = true
    // Waits 250 ms before reading the recorded frames and scrolling.
    delay(250)
    // The viewport is in pixels, so dividing by density gives dp, and under 760 dp counts as
    // cramped.
    val cramped = viewport / density < 760f
    // Scrolls so the spot's top sits at fraction y of the space left beside it in the viewport.
    suspend fun show(spot: TourSpot, y: Float) {
        // A spot with no recorded frame leaves the scroll where it is.
        val rect = model.frames[spot] ?: return
        // Example: with scroll 400, top 900, container top 100, viewport 800, spot height 200 and
        // y 0.5, the target is 400 + 900 - 100 - 300 = 900.
        todayScroll.animateScrollTo(
            (todayScroll.value + rect.top - containerTop.value - (viewport - (rect.bottom - rect.top)) * y)
                .toInt().coerceAtLeast(0),
        )
    }
    // Scrolls so the spot's top sits `top` dp below the top of the container.
    suspend fun place(spot: TourSpot, top: Int) {
        val rect = model.frames[spot] ?: return
        todayScroll.animateScrollTo(
            (todayScroll.value + rect.top - containerTop.value - top * density)
                .toInt().coerceAtLeast(0),
        )
    }
    when {
        // Two columns always return to the top, whatever the step.
        isTwoColumns -> todayScroll.animateScrollTo(0)
        // Cramped single column: put the craving spot's top 130dp below the container top.
        cramped && step == TourStep.CHECK_IN -> place(TourSpot.CRAVING, 130)
        // Cramped single column: during Practice and Answered, bring the Check in card into view.
        cramped && (step == TourStep.PRACTICE || step == TourStep.ANSWERED) -> place(TourSpot.CHECK_IN, 180)
        // Cramped single column: during Craving, scroll to the craving spot.
        cramped && step == TourStep.CRAVING -> place(TourSpot.CRAVING, 384)
        // Roomy window: keep the Check in card's bottom 100dp above the viewport's bottom.
        step == TourStep.CHECK_IN -> model.frames[TourSpot.CHECK_IN]?.let { rect ->
            val target = (todayScroll.value + rect.bottom + 100f * density - containerTop.value - viewport).toInt()
            // The target can be negative when the card is already high enough, so it is clamped to
            // 0.
            todayScroll.animateScrollTo(target.coerceAtLeast(0))
        }
        step == TourStep.PRACTICE -> show(TourSpot.CRAVING, 0.34f)
        step == TourStep.ANSWERED -> show(TourSpot.CRAVING, 0.20f)
        // Roomy single column: keep the craving spot about 55% down the free space.
        step == TourStep.CRAVING -> show(TourSpot.CRAVING, 0.55f)
    }
}
