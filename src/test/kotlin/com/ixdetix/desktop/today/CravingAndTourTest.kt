/*
 * Covers four parts of the today area: recording a beaten craving from the tour's craving card and
 * stepping the first-day tour overlay over the real today panel. It also checks the equal-height
 * row, whose first child sizes itself from LocalRowMinHeight, and the locked craving history shown
 * to a free user after the trial. The models come from setUpModel, which gives each one a fresh
 * directory.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.LocalRowMinHeight
import com.ixdetix.domain.CravingTrigger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CravingAndTourTest {
    @Test
    fun aBeatenCravingIsRecordedWithItsTrigger() = runComposeUiTest {
        val model = setUpModel()
        var closed = false
        // The trailing lambda is the close callback, and it must run once a trigger has been
        // chosen.
        setContent { TourCraving(model) { closed = true } }

        onNodeWithTag("craving_passed").performClick()
        // Picking a trigger both records the craving and closes the card, with no separate confirm
        // step.
        onNodeWithText("Coffee").performClick()

        assertTrue(closed)
        assertEquals(1, model.ledger.allCravings.beaten)
        // The trigger map must hold exactly one entry: COFFEE counted once.
        assertEquals(mapOf(CravingTrigger.COFFEE to 1), model.ledger.allCravings.triggers)
    }

    @Test
    fun theTourMovesStepByStepAndEscClosesIt() = runComposeUiTest {
        val model = setUpModel()
        // Provided through LocalTour, so the panel and the overlay share the instance this test
        // drives.
        val tour = TourModel()
        var ended = false
        setContent {
            CompositionLocalProvider(LocalTour provides tour) {
                Box {
                    TodayPanel(model, onSeeLog = {})
                    FirstDayTourOverlay(tour)
                }
            }
        }

        // The shell starts the tour once the screen is up.
        tour.start { ended = true }
        onNodeWithText("Tap to see your evening check-in.").assertExists()
        onNodeWithTag("first_day_practice").performClick()
        assertEquals(TourStep.PRACTICE, tour.step)
        // Answering during the practice step moves the tour to ANSWERED.
        onNodeWithText("Smoke-free").performClick()
        assertEquals(TourStep.ANSWERED, tour.step)
        onNodeWithText("That’s a check-in").assertExists()
        // ANSWERED moves on by itself after three seconds.
        mainClock.advanceTimeBy(3_500)
        waitForIdle()
        assertEquals(TourStep.CRAVING, tour.step)

        // Escape on the root ends the tour and must run the end callback passed to start.
        onRoot().performKeyInput { pressKey(Key.Escape) }
        assertEquals(TourStep.OFF, tour.step)
        assertTrue(ended)
        // The practice check-in saved nothing.
        assertTrue(!model.hasLoggedToday)
    }

    @Test
    fun thePhotoBesideTheHistoryShrinksWhenTheHistoryDoes() = runComposeUiTest {
        // Held as observable state, so changing it recomposes the row.
        var history by mutableStateOf(300.dp)
        setContent {
            // The first card grows to the row's minimum, as the reason photo does.
            EqualHeightRow(
                Modifier.requiredWidth(800.dp),
                first = { Box(Modifier.height(maxOf(100.dp, LocalRowMinHeight.current)).testTag("photo")) },
                second = { Box(Modifier.height(history)) },
            )
        }
        onNodeWithTag("photo").assertHeightIsEqualTo(300.dp)
        history = 150.dp
        onNodeWithTag("photo").assertHeightIsEqualTo(150.dp)
    }

    @Test
    fun aFreeUserAfterTheTrialSeesTheLockedPreview() = runComposeUiTest {
        // With trial false, setUpModel moves the trial start back four days, so the trial is over.
        val model = setUpModel(trial = false)
        setContent { CravingsScreen(model) }

        onNodeWithText("See your craving history").performClick()
        assertTrue(model.showUpgradePrompt)
    }
}
