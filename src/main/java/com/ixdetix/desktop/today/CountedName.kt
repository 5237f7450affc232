package com.ixdetix.desktop.today

import com.ixdetix.domain.Habit

/**
 * A habit's name rendered with a count, using the same counting rule as the
 * day-log sheets.
 */
object CountedName {
    /**
     * Delegates to counted, so the wording for n matches every other use of counted.
     */
    fun Habit.countedText(n: Int): String = counted(n)
}
