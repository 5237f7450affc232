package com.ixdetix.domain

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PlanAndMilestonesTest {
    private val start = DayKey("2024-01-01")!!

    @Test
    fun quitPlanTapersToZero() {
        val plan = QuitPlan.create(10.0, start, 2)
        assertEquals(10.0, plan.target(start))
        assertEquals(5.0, plan.target(start.addingDays(7)))
        assertEquals(1.0, plan.target(start.addingDays(13)))
        assertTrue(plan.isComplete(start.addingDays(14)))
        assertEquals(14, plan.daysRemaining(start.addingDays(-3)))
        // Weeks and days are clamped; a day count off the week stays as custom days.
        assertEquals(26, QuitPlan.create(10.0, start, 40).weeks)
        val days = QuitPlan.createForDays(10.0, start, 20)
        assertEquals(20, days.totalDays)
        assertEquals(3, days.weeks)
        assertNull(QuitPlan.createForDays(10.0, start, 28).customDays)
    }

    @Test
    fun milestonesBadgesAndGraduation() {
        val jump = MilestoneEvaluator.newlyReached(0, 30, 0.0, 14.5 / 365.25)
        assertEquals(
            listOf(MilestoneKind.FIRST_SMOKE_FREE_DAY, MilestoneKind.FIRST_WEEK_SMOKE_FREE, MilestoneKind.FIRST_MONTH_SMOKE_FREE),
            jump.take(3).map { it.kind },
        )
        assertEquals(14, jump.count { it.kind == MilestoneKind.DAY_OF_LIFE_RECLAIMED })
        assertEquals(listOf(1, 2), jump.filter { it.kind == MilestoneKind.WEEK_OF_LIFE_RECLAIMED }.map { it.count })
        assertTrue(MilestoneEvaluator.newlyReached(5, 6, 0.5, 0.4).isEmpty())

        val earned = Badges.earned(totalSmokeFreeDays = 7, moneyKept = null, cravingsBeaten = 10)
        assertTrue(earned.any { it.kind == BadgeKind.DAYS && it.threshold == 7 })
        assertFalse(earned.any { it.kind == BadgeKind.MONEY })
        assertEquals(2, earned.count { it.kind == BadgeKind.CRAVINGS })

        assertFalse(GraduationPolicy.canSelfDeclare(89))
        assertTrue(GraduationPolicy.canSelfDeclare(90))
        assertFalse(GraduationPolicy.updated(false, 364))
        assertTrue(GraduationPolicy.updated(false, 365))
        assertTrue(GraduationPolicy.updated(true, 0))
    }
}
