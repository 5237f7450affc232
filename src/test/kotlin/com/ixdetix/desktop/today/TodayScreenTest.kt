/*
 * Checks the today screen's count stepper and save button, that a pouch added outside the card
 * survives a card update, and how the starting count depends on the trial. Every model comes from
 * setUpModel with 20 cigarettes a day. A model in its trial has a plan target for today, while one
 * after the trial starts at the usual 20.
 */
package com.ixdetix.desktop.today

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.domain.Habit
import com.ixdetix.format.Format
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class TodayScreenTest {
    @Test
    fun savingTodaysCountUpdatesTheLedgerAndTheShownNumbers() = runComposeUiTest {
        // A free user after the trial: no plan, so today starts at the usual twenty.
        val model = setUpModel(trial = false)
        setContent { TodayScreen(model, onSeeJourney = {}) }
        onNodeWithText("Right at your usual today.").assertExists()

        // Two presses of Fewer take the count from 20 to 18; the first press also scrolls the
        // button into view.
        onAllNodesWithContentDescription("Fewer").onFirst().performScrollTo().performClick()
        onAllNodesWithContentDescription("Fewer").onFirst().performClick()
        // The expected text comes from the model's own minutes for 18, so the check follows the
        // model's formula instead of a fixed number.
        val gained = Format.durationMinutes(model.minutesAvoidedToday(18.0))
        onNodeWithText("+$gained vs where you started").assertExists()
        onNodeWithText("Save today").performScrollTo().performClick()

        assertTrue(model.hasLoggedToday)
        // After saving, the effective count for today is the 18 set on the stepper.
        assertEquals(18.0, model.effectiveTodayCigarettes())
        onNodeWithText("Update today").assertExists()
        onNodeWithText("Logged. Change today's count any time.").assertExists()
    }

    @Test
    fun aPouchAddedFromThePanelSurvivesUpdatingTodayOnTheCard() = runComposeUiTest {
        // Today was logged with cigarettes only, so the card starts pouches at the usual ten.
        val model = setUpModel(trial = false) { toggle(Habit.POUCHES) }
        // Logs 5 cigarettes and nothing else, so pouches are not logged for today.
        model.logToday(5.0)
        setContent { TodayScreen(model, onSeeJourney = {}) }
        waitForIdle()
        // What the panel's Add does.
        model.addEntries(Habit.POUCHES, 1, Instant.now(), model.todayKey())
        waitForIdle()
        onNodeWithText("Update today").performScrollTo().performClick()
        // The update must keep the single added pouch and not reset it to the card's starting
        // value of ten.
        assertEquals(1.0, model.effectiveTodayCount(Habit.POUCHES))
    }

    @Test
    fun todayStartsAtThePlanTargetUntilItIsLogged() {
        val planned = setUpModel()
        // The !! requires a model in its trial to have a plan target for today.
        val target = planned.todayQuitTarget()!!
        assertTrue(planned.todayCountIsPlanTarget)
        assertEquals(target, planned.startingTodayCount())
        // Once today is logged, the logged 3 replaces the plan target as the starting count.
        planned.logToday(3.0)
        assertFalse(planned.todayCountIsPlanTarget)
        assertEquals(3.0, planned.startingTodayCount())

        val free = setUpModel(trial = false)
        assertFalse(free.todayCountIsPlanTarget)
        // With no plan, the start is the 20 a day that setUpModel configures.
        assertEquals(20.0, free.startingTodayCount())
    }
}
