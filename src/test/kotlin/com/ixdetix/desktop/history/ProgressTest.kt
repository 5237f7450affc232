/*
 * Checks that the progress screen and the model agree after history edits. The test logs one
 * cigarette a day over every tracked day through the multi-day form. It then corrects the oldest
 * day to zero through that day's row. After each save it compares the model's history entries with
 * the "N smoked" rows on screen. The final state has one smoke-free day and three rows still at
 * one.
 */
package com.ixdetix.desktop.history

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.today.setUpModel
import com.ixdetix.domain.DayKeyService
import com.ixdetix.format.i18n.L10n
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ProgressTest {
    @Test
    fun loggingARangeAndCorrectingADayChangeTheProgressNumbers() = runComposeUiTest {
        val model = setUpModel(daysTracked = 3, trial = false)
        val today = model.todayKey()
        // Three days before today. With three tracked days this is the oldest history day, so the
        // history holds four days from here to today.
        val first = DayKeyService.addingDays(-3, today)
        setContent { ProgressScreen(model, onOpenMoney = {}) }

        // A range of one cigarette a day over every tracked day.
        onNodeWithText("Log several days at once").performScrollTo().performClick()
        // A single press on the first More stepper must give a per-day count of 1, as the next
        // assertion shows.
        onAllNodesWithContentDescription("More").onFirst().performClick()
        onAllNodesWithText("Save").onFirst().performClick()
        // Each history day's pair starts with the logged count, so all four days read 1.0 after
        // the range save.
        assertEquals(listOf(1.0, 1.0, 1.0, 1.0), model.historyDays().map { model.historyEntry(it).first })
        // The screen shows one "1 smoked" row per history day.
        assertEquals(4, onAllNodesWithText("1 smoked").fetchSemanticsNodes().size)

        // Correct the first day to none: one smoke-free day.
        val label = LocalDate.parse(first.value).format(L10n.dateFormatter("EEE MMM d"))
        onNodeWithText(label).performScrollTo().performClick()
        onAllNodesWithContentDescription("Fewer").onFirst().performClick()
        onNodeWithText("Save").performClick()
        // The entry pairs the count with a flag. After the correction the oldest day reads 0.0
        // with the flag true.
        assertEquals(0.0 to true, model.historyEntry(first))
        assertEquals(1, model.totalSmokeFreeDays)
        onNodeWithText("0 smoked").assertExists()
        // Four rows minus the corrected one leaves three at "1 smoked".
        assertEquals(3, onAllNodesWithText("1 smoked").fetchSemanticsNodes().size)
    }
}
