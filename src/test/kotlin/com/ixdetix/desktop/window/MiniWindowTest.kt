/*
 * Renders the mini window with 0.5 recovered years, a 2.0 goal and three cigarettes logged today.
 * The shown labels must match what Format produces for the same figures, and clicking × must call
 * onClose.
 */
package com.ixdetix.desktop.window

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.format.Format
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MiniWindowTest {
    @Test
    fun showsTheWinBackAndTodayAndCloses() = runComposeUiTest {
        var closed = false
        setContent {
            MiniWindowContent(0.5, 2.0, 3.0, hasLoggedToday = true, countdownReminderTime = null, onClose = { closed = true })
        }
        onNodeWithText("TODAY").assertExists()
        onNodeWithText(Format.cigarettes(3.0)).assertExists()
        onNodeWithText(Format.LOGGED_TODAY).assertExists()
        onNodeWithText(Format.winBack(0.5, 2.0).label).assertExists()
        onNodeWithText("×").performClick()
        assertTrue(closed)
    }
}
