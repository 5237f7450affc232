/*
 * Holds the first-run tour's position as Compose state and moves it along. start enters CHECK_IN,
 * user actions call openPractice, answer and openCraving, and advance waits out a timer on the
 * steps that move by themselves. The steps run CHECK_IN, PRACTICE, ANSWERED, CRAVING, TIMER, MENU,
 * and then close returns to OFF and runs the callback saved by start.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

/**
 * The first-run tour's state: which TourStep is showing and the walk between steps,
 * held apart from the visuals it drives. The overlay reads `step`, the tour-only
 * flags `smoked`/`embedsCraving`, and the measured `frames`.
 */
class TourModel {
    /** Where the tour is. OFF: no tour. */
    var step by mutableStateOf(TourStep.OFF)
        /**
         * Only this class's methods change the step, so the tour moves in the order those methods
         * set.
         */
        private set

    /** The answer given on the tour's practice card. */
    var smoked by mutableStateOf(false)
        private set

    /** Whether the tour has opened the craving drawer. */
    var embedsCraving by mutableStateOf(false)

    /** Each spotlighted spot's measured frame. */
    val frames = mutableStateMapOf<TourSpot, Rect>()

    /**
     * Saved by start and run by close; a second close finds OFF and returns before calling it
     * again.
     */
    private var onEnd: () -> Unit = {}

    fun isOnToday(): Boolean =
        step == TourStep.CHECK_IN || step == TourStep.PRACTICE ||
            step == TourStep.ANSWERED || step == TourStep.CRAVING

    /** Begin the walk from the top; no-op if already underway. */
    fun start(onEnd: () -> Unit) {
        // A second start while a tour is running keeps the first callback and the current step.
        if (step != TourStep.OFF) return
        this.onEnd = onEnd
        step = TourStep.CHECK_IN
    }

    fun openPractice() { step = TourStep.PRACTICE }

    fun answer(smoked: Boolean) {
        this.smoked = smoked
        step = TourStep.ANSWERED
    }

    /** Open the craving drawer from the tour and move on to its timer step. */
    fun openCraving() {
        embedsCraving = true
        step = TourStep.TIMER
    }

    /** Advance on the step's own clock: ANSWERED and TIMER move on after three
     *  seconds, MENU closes the tour after five; other steps don't advance here. */
    suspend fun advance() {
        // One call moves at most one step, for example ANSWERED to CRAVING after 3,000 ms, so the
        // caller must call again to go on.
        when (step) {
            TourStep.ANSWERED -> { delay(3_000); step = TourStep.CRAVING }
            TourStep.TIMER -> { delay(3_000); step = TourStep.MENU }
            TourStep.MENU -> { delay(5_000); close() }
            else -> Unit
        }
    }

    /** Close the walk and run the end callback. Safe to call from any state. */
    fun close() {
        // This guard means onEnd runs once for each started tour.
        if (step == TourStep.OFF) return
        step = TourStep.OFF
        onEnd()
    }
}
