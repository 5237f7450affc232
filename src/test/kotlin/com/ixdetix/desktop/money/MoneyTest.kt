package com.ixdetix.desktop.money

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.today.setUpModel
import com.ixdetix.domain.DayKeyService
import com.ixdetix.format.Format
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MoneyTest {
    @Test
    fun theTotalsFollowThePrice() = runComposeUiTest {
        val model = setUpModel(daysTracked = 4) { pricePerPack = 10.0 }
        val today = model.todayKey()
        // Ten a day against a baseline of twenty: ten avoided on each of four days.
        model.logRange(10.0, DayKeyService.addingDays(-4, today), DayKeyService.addingDays(-1, today))
        setContent { MoneyScreen(model) }

        onNodeWithText(Format.money(20.0)).assertExists()
        model.updateMoneySettings(15.0, 20.0)
        waitForIdle()
        onNodeWithText(Format.money(30.0)).assertExists()
        assertEquals(30.0, model.moneySaved())
    }

    @Test
    fun theChartTicksAreRoundSteps() {
        assertEquals(Ticks(listOf(0.0, 500.0, 1000.0), 0.0, 1000.0), niceTicks(listOf(0.0, 850.0)))
        // A flat zero still gets a 0 to 1 scale; a loss reaches below zero.
        assertEquals(listOf(0.0, 0.5, 1.0), niceTicks(listOf(0.0, 0.0)).ticks)
        assertEquals(-50.0, niceTicks(listOf(-30.0, 120.0)).min)
    }
}
